package com.infoengine.object.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebjectDef {

   String name();

   String type();

   String description() default "";

   ParameterDef[] parameters() default {};
}
