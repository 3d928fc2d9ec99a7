/*
 * Enumerates why a chat ended, from Unknown (0) to NoMsg (9), with each constant's integer code
 * set through the private constructor.
 */
package com.BrinoRia.Enum;

/**
 * 聊天结束原因
 */
public enum ChatEndType
{
    /**
     * 不确定的
     */
    Unknown(0),
    /**
     * 访客结束对话
     */
    VisitorRefuse(1),
    /**
     * 客服拒绝
     */
    OperatorRefuse(2),
    /**
     * 访客未发消息
     */
    VisitorNoMsg(3),
    /**
     * 客服未发消息
     */
    OperatorNoMsg(4),
    /**
     * 客服离线
     */
    OperatorOffLine(5),
    /**
     * 客服强制中断
     */
    OperatorCutOff(6),
    /**
     * 访客掉线
     */
    VisitorCutOff(7),
    /**
     * 跨域出去的
     */
    CrossSiteOut(8),
    /**
     * 对话内未说话
     */
    NoMsg(9);

    /**
     * The codes run 0 to 9 in declaration order, so this equals ordinal().
     */
    public int getValue() {
        return index;
    }

    private ChatEndType(int index) {
        this.index = index;
    }

private int index;

};
