package com.ptc.windchill.annotations.metadata;

public enum SetAccess {
   PUBLIC,
   PROTECTED,
   PRIVATE
}
