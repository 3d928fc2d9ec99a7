package com.BrinoRia.Enum;

/// <summary>
/// 语言类型表
/// </summary>
public enum LanguageType
{
    /// <summary>
    /// 英文
    /// </summary>
    en,
    /// <summary>
    /// 中文（简体）
    /// </summary>
    zh_cn,
    /// <summary>
    /// 中文（繁体）
    /// </summary>
   zh_TW
}
