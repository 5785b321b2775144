/*
 * Single-method mapping from an In value to an Out value.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

/**
 * Kotlin获取属性利器
 */
interface FieldGetter<Out, In> {
    fun getField(data: In): Out
}
