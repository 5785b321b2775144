package com.selravel.facemaker.view

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only if the resulting text is empty or an integer within [min, max].
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {

    private val min = min.toInt()
    private val max = max.toInt()

    override fun filter(source: CharSequence, start: Int, end: Int,
                        dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() +
                source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        val value = result.toIntOrNull()
        // Rejecting keeps the replaced text, so a deletion is undone as well.
        return if (value != null && value in min..max) null else dest.subSequence(dstart, dend)
    }
}
