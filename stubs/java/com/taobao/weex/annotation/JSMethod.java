/*
 * Stand-in for the Weex host's JSMethod: marks a module method that JS may call; uiThread says
 * whether the host runs it on the main thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface JSMethod {
    boolean uiThread() default true;
}
