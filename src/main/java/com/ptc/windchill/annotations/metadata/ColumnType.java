package com.ptc.windchill.annotations.metadata;

public enum ColumnType {
   DEFAULT,
   BLOB,
   INLINE_BLOB,
   SMALL_BLOB,
   XML
}
