package com.selravel.facemaker.entity

/**
 * Runtime retention keeps this tag readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class EmojType
