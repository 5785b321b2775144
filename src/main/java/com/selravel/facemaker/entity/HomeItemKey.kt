package com.selravel.facemaker.entity

/**
 * 全局共享key，用于首页一些关键位置
 */

/**
 * 头部信息
 */
const val HOME_HEADER = -1

/**
 * 内容item
 */
const val HOME_CONTENT = -2
