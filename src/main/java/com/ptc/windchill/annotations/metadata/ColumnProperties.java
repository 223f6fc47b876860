package com.ptc.windchill.annotations.metadata;

public @interface ColumnProperties {

   String columnName() default "";

   boolean persistent() default true;

   boolean index() default false;

   ColumnType columnType() default ColumnType.DEFAULT;

   String defaultValue() default "";
}
