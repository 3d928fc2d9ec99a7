/*
 * Message actions; the parser turns the JSON act string into a constant with Act.valueOf, so these
 * names must match the sent strings exactly and renaming one breaks parsing.
 */
package com.BrinoRia.Enum;

/**
 * 消息动作：客服发送消息及群组管理的系统消息
 */
public enum Act
{
    none,
    /**
     * 客服发送
     */
    osend,
    /**
     * 邀请加入群组
     */
    oinvitejoingroup,
    /**
     * 新建群组
     */
    ocreategroup,
    /**
     * 修改群组
     */
    oeditgroup,
    /**
     * 修改群成员
     */
    oupdategroupmember,
    /**
     * 移出群组
     */
    oremovefromgroup,
    /**
     * 解散群组
     */
    odissolvegroup,
    /**
     * 退出群组
     */
    oexitgroup
}
