/*
 * Open base whose three seek-bar callbacks ignore their arguments, so a subclass handles only the
 * events it needs and inherits no-ops for the rest.
 */
package com.selravel.facemaker.view.listener

import android.widget.SeekBar

@Suppress("ProtectedInFinal")
open class SimpleOnSeekBarChangeListener: SeekBar.OnSeekBarChangeListener {

    //  空实现，用于简化接口的监听，子类按需重写。
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
