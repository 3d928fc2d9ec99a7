/*
 * Subclass of a_2 whose onCreate only defers to the superclass.
 */
package com.dallalio.flutter.dkb_flutter;

import na.a_2;

public class MyApplication extends a_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
