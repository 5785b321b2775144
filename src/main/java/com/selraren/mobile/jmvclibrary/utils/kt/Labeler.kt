/*
 * Gives a possibly null text label for one item.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

/**
 * 用于获取集合属性的Label
 */
interface Labeler<T> {

    fun label(item: T): String?
}
