/*
 * Enumerates session categories, from Default (0) to OtherValidChat (11). They cover internal
 * chats, visits without a chat, missed or unanswered chats and graded valid chats.
 */
package com.BrinoRia.Enum;

/**
 * 会话类型
 */
public enum SessionType
{

    /**
     * 默认会话
     */
    Default(0),
    /**
     * 内部对话
     */
    InsiderChat(1),
    /**
     * 只看了看
     */
    OnlyVisit(2),
    /**
     * 访客未收到回复
     */
    MissChat(3),
    /**
     * 有效对话
     */
    ValidChat(4),
    /**
     * 其他操作员未接受本对话
     */
    OperatorNotAccept(5),
    /**
     * 访客未发消息
     */
    VisitorNoMsg(6),
    /**
     * 操作员未发消息
     */
    OperatorNoMsg(7),
    /**
     * 普通对话
     */
    NormalChat(8),
    /**
     * 较好对话
     */
    GoodChat(9),
    /**
     * 最好对话
     */
    BestChat(10),
    /**
     * 其他会话
     */
    OtherValidChat(11);

    /**
     * Returns the code stored by the constructor; for every constant it equals the constant's
     * declaration position.
     */
    public int getValue() {
        return index;
    }

    private SessionType(int index) {
        this.index = index;
    }

    private int index;
}
