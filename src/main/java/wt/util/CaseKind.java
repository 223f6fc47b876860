package wt.util;

public enum CaseKind {
   AS_IS,
   UPPER_CASE,
   LOWER_CASE;

   public static CaseKind toEnum(String s) {
      for (CaseKind kind : values())
         if (kind.name().equalsIgnoreCase(s) || kind.name().startsWith(s.toUpperCase() + "_"))
            return kind;
      throw new WTInvalidParameterException(s);
   }
}
