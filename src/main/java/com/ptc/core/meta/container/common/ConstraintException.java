package com.ptc.core.meta.container.common;

import wt.util.WTException;

public class ConstraintException extends WTException {

   private static final long serialVersionUID = 1L;

   protected static final String LINE_SEPARATOR = TOSTRING_LINE_SEPARATOR;

   public ConstraintException() {
      super();
   }

   public ConstraintException(String msg) {
      super(msg);
   }

   public ConstraintException(String resourceBundle, String messageKey, Object[] textInserts) {
      super(resourceBundle, messageKey, textInserts);
   }

   public ConstraintException(Throwable nestedThrowable) {
      super(nestedThrowable);
   }

   public ConstraintException(Throwable nestedThrowable, String msg) {
      super(nestedThrowable, msg);
   }

   public ConstraintException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable, resourceBundle, messageKey, textInserts);
   }
}
