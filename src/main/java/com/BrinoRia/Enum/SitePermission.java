/*
 * Defines site permission flags as long bit values: k0 is 0, and k1 through k38 are successive
 * powers of two from 1 to 2^37, so permissions can be combined into one long with bitwise OR.
 */
package com.BrinoRia.Enum;

import java.io.Serializable;

public enum SitePermission implements Serializable
{
    k0(0),
    k1(1),
    k2(2),
    k3(4),
    k4(8),
    k5(16),
    k6(32),
    k7(64),
    k8(128),
    k9(256),
    k10(512),
    k11(1024),
    k12(2048),
    k13(4096),
    k14(8192),
    k15(16384),
    k16(32768),
    k17(65536),
    k18(131072),
    k19(262144),
    k20(524288),
    k21(1048576),
    k22(2097152),
    k23(4194304),
    k24(8388608),
    k25(16777216),
    k26(33554432),
    k27(67108864),
    k28(134217728),
    k29(268435456),
    k30(536870912),
    k31(1073741824),
    /**
     * From here the values exceed int range, which is why the field is long; this one is 2^31.
     */
    k32(2147483648L),
    k33(4294967296L),
    k34(8589934592L),
    k35(17179869184L),
    k36(34359738368L),
    k37(68719476736L),
    k38(137438953472L),
    /**
     * All is 2^38 - 1, every bit of k1 through k38 set.
     */
    All(274877906943L);
    public long getValue() {
        return index;
    }
    private long index;
    private SitePermission(long index) {
        this.index = index;
    }
}
