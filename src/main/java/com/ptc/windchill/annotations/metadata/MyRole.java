package com.ptc.windchill.annotations.metadata;

public @interface MyRole {

   String name();

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   boolean cascade() default false;

   PropertyAccessors[] accessors() default {};

   Cardinality cardinality() default Cardinality.MANY;

   String javaDoc() default "";
}
