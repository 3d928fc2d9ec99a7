/*
 * Enumerates how a chat was started, from Unknown (0) to CrossSiteInto (4).
 */
package com.BrinoRia.Enum;

/**
 * 创建聊天类型
 */
public enum ChatBeginType
{
    /**
     * 不确定聊天类型
     */
    Unknown(0),
    /**
     * 访客发起的对话
     */
    VisitorRequest(1),
    /**
     * 客服对访客发起的邀请
     */
    OperatorInvite(2),
    /**
     * 客服主动联系的对话
     */
   OperatorDirectChat(3),
    /**
     * 跨域链接进入的聊天
     */
    CrossSiteInto(4);

    /**
     * Returns the code set by the private constructor, which here matches the declaration order.
     */
    public int getValue() {
        return index;
    }

    private ChatBeginType(int index) {
        this.index = index;
    }
    private int index;
}
