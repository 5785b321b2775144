/*
 * Declares the GROUP and ITEM type codes plus a marker annotation.
 */
package com.selravel.facemaker.entity

@Retention(AnnotationRetention.RUNTIME)
annotation class EmojType

/**
 * 组标记
 */
const val GROUP = 0x00
/**
 * 对象标记
 */
const val ITEM = 0x01
