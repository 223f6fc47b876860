package com.ptc.windchill.annotations.metadata;

public enum Changeable {
   CHANGEABLE,
   FROZEN,
   VIA_OTHER_MEANS
}
