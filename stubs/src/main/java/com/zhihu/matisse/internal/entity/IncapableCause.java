// Stand-in for Matisse's IncapableCause (not served by any registry): why a picked item was refused
// and how to tell the user (this stand-in shows TOAST and DIALOG both as a toast).
package com.zhihu.matisse.internal.entity;

public class IncapableCause {

    public static final int TOAST = 0x00;
    public static final int DIALOG = 0x01;
    public static final int NONE = 0x02;

    public final int form;
    public final String message;

    public IncapableCause(int form, String message) {
        this.form = form;
        this.message = message;
    }
}
