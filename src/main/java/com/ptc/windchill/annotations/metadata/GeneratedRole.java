package com.ptc.windchill.annotations.metadata;

public @interface GeneratedRole {

   String name();

   Class<?> type();

   Cardinality cardinality() default Cardinality.MANY;

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   boolean owner() default true;
}
