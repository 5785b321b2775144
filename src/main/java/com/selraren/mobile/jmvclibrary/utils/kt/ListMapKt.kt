/*
 * Maps each element through a FieldGetter into a new list, keeping order.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

/**
 * 描述: 集合转换
 */

fun <Out, In> map(list: List<In>, field: FieldGetter<Out, In>): List<Out> {
    return list.map { field.getField(it) }
}
