@file:JvmName("EMTabItemViewKt")

package com.selravel.facemaker.view

const val TAB_EVENT_NONE = 0
/**
 * Each flag is a separate bit (2, 4), so flags combine with or. Bit 0 is unused.
 */
const val TAB_EVENT_DOUBLE_CLICK = 1 shl 1
const val TAB_EVENT_LONG_CLICK = 1 shl 2
