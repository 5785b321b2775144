/*
 * Top bar function flags, each a separate bit so they combine with or.
 */
@file:JvmName("TopBarKt")

package com.selravel.facemaker.view

const val FUNCTION_NONE = 0
/**
 * 标题
 */
const val FUNCTION_LEFT_TITLE = 1 shl 1
/**
 * 左按钮
 */
const val FUNCTION_LEFT_BTN = 1 shl 2
/**
 * 标题
 */
const val FUNCTION_TITLE = 1 shl 3
