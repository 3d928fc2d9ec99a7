package com.BrinoRia.Enum;

/**
 * 访问限制类型
 */
 public enum LoginPositionLimit
{
    /// <summary>
    /// 无限制
    /// </summary>
    unlimited(0),
    /// <summary>
    /// 局域网
    /// </summary>
    iplimit(1),
    /// <summary>
    /// 工作组
    /// </summary>
    maclimit(2);
    private int index;
    /**
     * Each constant carries a code from 0 to 2 that matches its declaration order.
     */
    private LoginPositionLimit(int index) {
        this.index = index;
    }
}
