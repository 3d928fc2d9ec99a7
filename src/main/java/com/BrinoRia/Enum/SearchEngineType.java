/*
 * Lists search engine kinds as plain constants with no integer code attached.
 */
package com.BrinoRia.Enum;

/**
 * 搜索引擎的类型
 */
public enum SearchEngineType
{
    baidu,
    bing,
    sina,
    sogou,
    soso,
    yaho,
    youdao,
    google
}
