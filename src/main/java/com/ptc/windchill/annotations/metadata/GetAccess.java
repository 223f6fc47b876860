package com.ptc.windchill.annotations.metadata;

public enum GetAccess {
   PUBLIC,
   PROTECTED,
   PRIVATE
}
