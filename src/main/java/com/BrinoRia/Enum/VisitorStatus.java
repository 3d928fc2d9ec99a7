package com.BrinoRia.Enum;

import java.io.Serializable;

/**
 * 访客状态
 */
public enum VisitorStatus implements Serializable
{
    /**
     * 访客离开
     */
    Leave(0),

    /**
     * 仅仅访问
     */
    OnlyVisit(1),

    /**
     * 访客等待
     */
   Waiting(2),

    /**
     * 客服邀请以开启对话
     */
    Invited(3),
  
    /**
     * 对话中
     */
    Chatting(4),

    /**
     * 对话转移中
     */
    Shifting(5);
    /**
     * Codes run from 0 (Leave) to 5 (Shifting) in declaration order. Read them here, not via
     * ordinal().
     */
    public int getValue() {
        return index;
    }

    private VisitorStatus(int index) {
        this.index = index;
    }

    private int index;
}
