package com.ptc.windchill.annotations.metadata;

public @interface DerivedProperty {

   String name();

   String derivedFrom();

   Class<?> type() default Object.class;

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   PropertyAccessors[] accessors() default {};

   String getBody() default "";
}
