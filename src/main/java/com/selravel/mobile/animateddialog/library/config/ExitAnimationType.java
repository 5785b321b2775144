package com.selravel.mobile.animateddialog.library.config;

/** How the content leaves when the dialog is dismissed. */
public enum ExitAnimationType {
    /** Slides down out of the screen. */
    TO_DOWN
}
