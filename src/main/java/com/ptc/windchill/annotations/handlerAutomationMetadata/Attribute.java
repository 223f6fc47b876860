package com.ptc.windchill.annotations.handlerAutomationMetadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Attribute {

	String key();

	String name();

	Class<?> type();

	Class<?> enumClass() default Object.class;
}
