package com.ptc.windchill.annotations.metadata;

public @interface GenAsPrimitiveType {

   Class<?> value();
}
