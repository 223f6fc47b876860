package com.ptc.windchill.annotations.metadata;

public @interface IconProperties {

   String standardIcon() default "";

   String openIcon() default "";
}
