package com.ptc.windchill.annotations.metadata;

public enum Cardinality {
   MANY,
   ONE,
   ONE_TO_MANY
}
