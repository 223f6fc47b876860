package com.ptc.windchill.annotations.metadata;

public @interface GeneratedProperty {

   String name();

   Class<?> type();

   String typeParameter() default "";

   String initialValue() default "";

   SupportedAPI supportedAPI() default SupportedAPI.PRIVATE;

   String javaDoc() default "";

   PropertyConstraints[] constraints() default {};

   PropertyAccessors[] accessors() default {};

   ColumnProperties[] columnProperties() default {};

   boolean concrete() default true;
}
