package com.infoengine.object.factory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterDef {

   String name();

   int maxValues() default 1;

   String description() default "";
}
