package com.ptc.windchill.annotations.metadata;

public @interface PropertyAccessors {

   GetAccess getAccess() default GetAccess.PUBLIC;

   SetAccess setAccess() default SetAccess.PUBLIC;

   Class<?>[] setExceptions() default { wt.util.WTPropertyVetoException.class };
}
