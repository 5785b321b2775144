/*
 * Joins list elements into one string, taking each element's text from a lambda or a Labeler.
 */
package com.selraren.mobile.jmvclibrary.utils.kt

@JvmName("js")
fun <T> join(list: List<T>, split: String, field: (T) -> String): String {
    val sb = StringBuilder()
    list.forEach {
        sb.append(field(it)).append(split)
    }
    var s = sb.toString()
    // Removes only the final separator: [a, b] with "," builds "a,b," and returns "a,b"; an empty
    // list gives "".
    if (s.endsWith(split)) s = s.substring(0, s.length - split.length)
    return s
}

@JvmName("jl")
fun <T> join(list: List<T>, split: String, field: Labeler<in T>): String {
    val sb = StringBuilder()
    list.forEach {
        sb.append(field.label(it)).append(split)
    }
    var s = sb.toString()
    if (s.endsWith(split)) s = s.substring(0, s.length - split.length)
    return s
}
