package com.ptc.windchill.annotations.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GenAsBinaryLink {

   Class<?> superClass() default Object.class;

   Class<?>[] interfaces() default {};

   boolean extendable() default false;

   long[] versions() default {};

   GeneratedProperty[] properties() default {};

   GeneratedForeignKey[] foreignKeys() default {};

   DerivedProperty[] derivedProperties() default {};

   TableProperties[] tableProperties() default {};

   IconProperties[] iconProperties() default {};

   Serialization serializable() default Serialization.EXTERNALIZABLE_BASIC;

   GeneratedRole[] roleA();

   GeneratedRole[] roleB();
}
