/*
 * Enumerates operation reminders, such as a visitor entering the site or queue, a new chat,
 * incoming messages and operator presence changes, coded 0 to 7.
 */
package com.BrinoRia.Enum;

/**
 * 操作提醒
 */
public enum Remind {
    VisitorEnterWebsite(0),
    VisitorEnterChatQueue(1),
    NewChat(2),
    ReceiveVisitorMsg(3),
    ReceiveOperaotrMsg(4),
    OperatorOnLine(5),
    OperatorOffLine(6),
    ReceiveSystemMsg(7);

    public int getValue() {
        return index;
    }
    private int index;

    private Remind(int index) {
        this.index = index;
    }
}
