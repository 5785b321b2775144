package com.selravel.mobile.animateddialog.library.config;

/** Where the dialog content sits on the screen. */
public enum ContentViewGravity {
    BOTTOM,
    CENTER
}
