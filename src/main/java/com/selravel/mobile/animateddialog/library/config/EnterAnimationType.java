package com.selravel.mobile.animateddialog.library.config;

/** How the content comes in when the dialog shows. */
public enum EnterAnimationType {
    /** Slides up from below the screen. */
    FROM_DOWN
}
