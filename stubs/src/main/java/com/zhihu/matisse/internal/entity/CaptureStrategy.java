// Stand-in for Matisse's CaptureStrategy (not served by any registry): where a camera capture would
// be stored. This stand-in offers no capture, so it is only carried along.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
