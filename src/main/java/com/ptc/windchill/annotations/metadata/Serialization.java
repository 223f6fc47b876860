package com.ptc.windchill.annotations.metadata;

public enum Serialization {
   EXTERNALIZABLE_BASIC,
   EVOLVABLE
}
