package com.ptc.windchill.annotations.metadata;

public enum SupportedAPI {
   PRIVATE,
   PUBLIC,
   PUBLIC_PRIVATE,
   DEPRECATED
}
