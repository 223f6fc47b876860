package com.ptc.windchill.annotations.metadata;

public @interface ForeignKeyRole {

   String name();

   Class<?> type();

   Class<?> referenceType() default Object.class;

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   boolean cascade() default false;

   boolean owner() default true;

   PropertyAccessors[] accessors() default {};

   PropertyConstraints[] constraints() default {};

   String javaDoc() default "";
}
