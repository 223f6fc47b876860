package com.ptc.windchill.annotations.metadata;

public enum StringCase {
   MIXED_CASE,
   UPPER_CASE
}
