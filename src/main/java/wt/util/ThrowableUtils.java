package wt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public final class ThrowableUtils {

   private ThrowableUtils() {
   }

   public static Throwable unwrapAndRethrowVirtualMachineErrors(Throwable t) {
      Throwable unwrapped = t;
      while (true) {
         Throwable inner = null;
         if (unwrapped instanceof InvocationTargetException)
            inner = ((InvocationTargetException) unwrapped).getTargetException();
         else if (unwrapped instanceof UndeclaredThrowableException)
            inner = ((UndeclaredThrowableException) unwrapped).getUndeclaredThrowable();
         else if (unwrapped instanceof ExceptionInInitializerError)
            inner = ((ExceptionInInitializerError) unwrapped).getException();
         if (inner == null || inner == unwrapped)
            break;
         unwrapped = inner;
      }
      if (unwrapped instanceof VirtualMachineError)
         throw (VirtualMachineError) unwrapped;
      return unwrapped;
   }

   public static Throwable getRootCause(Throwable t) {
      Throwable root = t;
      while (root != null) {
         Throwable cause = (root instanceof WTException) ? ((WTException) root).getNestedThrowable() : root.getCause();
         if (cause == null || cause == root)
            break;
         root = cause;
      }
      return root;
   }
}
