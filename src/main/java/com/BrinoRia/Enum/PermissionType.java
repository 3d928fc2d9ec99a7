/*
 * Enumerates how operator permissions are set in an allowed domain: none, role or manual, coded 0,
 * 1 and 2.
 */
package com.BrinoRia.Enum;

import java.io.Serializable;

/**
 * 允许域中对客服的权限设置类型
 */
public enum PermissionType implements Serializable
{
    none(0),
    role(1),
    manual(2);

    public int getValue() {
        return index;
    }

    private PermissionType(int index) {
        this.index = index;
    }

    private int index;
}
