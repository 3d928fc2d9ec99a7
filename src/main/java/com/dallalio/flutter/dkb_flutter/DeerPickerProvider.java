/*
 * Declares an empty subclass of b_2, adding no fields or methods of its own.
 */
package com.dallalio.flutter.dkb_flutter;

import l.b_2;

public class DeerPickerProvider extends b_2 {
}
