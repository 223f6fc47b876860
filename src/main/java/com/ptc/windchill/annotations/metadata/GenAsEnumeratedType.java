package com.ptc.windchill.annotations.metadata;

public @interface GenAsEnumeratedType {

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   Class<?> superClass() default Object.class;
}
