package com.ptc.windchill.annotations.metadata;

public enum OracleTableSize {
   SMALL,
   MEDIUM,
   LARGE,
   HUGE
}
