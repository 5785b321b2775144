@file:JvmName("EmojTypeKt")

package com.selravel.facemaker.entity

/**
 * 组标记
 */
const val GROUP = 0x00
/**
 * 对象标记
 */
const val ITEM = 0x01
