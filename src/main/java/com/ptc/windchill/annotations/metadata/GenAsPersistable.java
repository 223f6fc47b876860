package com.ptc.windchill.annotations.metadata;

public @interface GenAsPersistable {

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
}
