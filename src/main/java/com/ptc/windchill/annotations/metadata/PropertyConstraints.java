package com.ptc.windchill.annotations.metadata;

public @interface PropertyConstraints {

   boolean required() default false;

   int upperLimit() default -1;

   int lowerLimit() default -1;

   Changeable changeable() default Changeable.CHANGEABLE;

   StringCase stringCase() default StringCase.MIXED_CASE;
}
