/*
 * Enumerates the kinds of chat message: visitor, operator, system, rating, auto-reply, info
 * collection and free call. Each carries a fixed integer code from 0 to 7 that getValue returns.
 */
package com.BrinoRia.Enum;

/**
 * 消息的类型
 */
public  enum ChatInfoType
{
    /**
     * 不确定的消息
     */
  unknown(0),

    /**
     * 访客的消息
     */
    visitormsg(1),

    /**
     * 操作员的消息
     */
     operatormsg(2),

    /**
     * 系统消息
     */
    systemmsg(3),
    /**
     * 评价消息
     */
    scoremsg(4),
    /**
     * 自动回复
     */
    autoreply(5),

    /**
     * 采集信息消息
     */
    infocollection(6),
    /**
     * 免费电话
     */
    freecall(7);

    public int getValue() {
        return index;
    }

    private ChatInfoType(int index) {
        this.index = index;
    }

    private int index;
}
