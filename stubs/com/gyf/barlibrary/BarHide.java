// Stand-in for the unserved ImmersionBar library (com.gyf.barlibrary): whether the system bars are hidden.
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_SHOW_BAR, FLAG_HIDE_BAR
}
