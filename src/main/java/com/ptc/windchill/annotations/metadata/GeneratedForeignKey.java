package com.ptc.windchill.annotations.metadata;

public @interface GeneratedForeignKey {

   String name() default "";

   ForeignKeyRole[] foreignKeyRole();

   MyRole[] myRole();

   boolean myRoleIsRoleA() default true;
}
