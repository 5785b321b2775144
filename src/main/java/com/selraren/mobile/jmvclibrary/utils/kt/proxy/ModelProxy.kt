/*
 * Lets a Kotlin property take its value from JApp's getModel for a class, asking once and then
 * returning the copy cached in the delegate. The reified overload passes the type argument's
 * class.
 */
package com.selraren.mobile.jmvclibrary.utils.kt.proxy

import com.selraren.mobile.jmvclibrary.app.JApp
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The app's single instance of clazz (JApp.getModel), fetched on first read.
 */
fun <M : Any> bindModel(clazz: Class<M>): ReadOnlyProperty<Any, M> = object : ReadOnlyProperty<Any, M> {

    private var model: M? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): M =
        model ?: JApp.getInstance().getModel(clazz).also { model = it }
}

inline fun <reified M : Any> bindModel(): ReadOnlyProperty<Any, M> = bindModel(M::class.java)
