/*
 * Read at runtime by BaseAnimatedDialog's constructor through getAnnotation, hence RUNTIME
 * retention; @Inherited lets subclasses of an annotated dialog share its settings. The defaults
 * match the values the dialog uses when no annotation is present.
 */
package com.selravel.mobile.animateddialog.library.annotation;

import com.selravel.mobile.animateddialog.library.config.ContentViewGravity;
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType;
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Placement and animations of a BaseAnimatedDialog subclass. */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnimatorConfig {
    ContentViewGravity contentGravity() default ContentViewGravity.CENTER;

    EnterAnimationType enterType() default EnterAnimationType.FROM_DOWN;

    ExitAnimationType exitType() default ExitAnimationType.TO_DOWN;
}
