/*
 * Enumerates an operator's presence states, from OnLine (0) through Leave, Busy and Hiding to
 * OffLine (4); getValue returns the stored code.
 */
package com.BrinoRia.Enum;

import java.io.Serializable;

/**
 * 客服状态
 */
public enum OperatorStatus implements Serializable
{
    /**
     * 在线状态
     */
    OnLine(0),
    /**
     * 离开
     */
    Leave(1),
    /**
     * 忙碌
     */
    Busy(2),
    /**
     * 隐身
     */
    Hiding(3),
    /**
     * 离线状态
     */
    OffLine(4);

    public int getValue() {
        return index;
    }

    private OperatorStatus(int index) {
        this.index = index;
    }

    private int index;
}
