package wt.util;

import java.util.concurrent.ConcurrentHashMap;

public final class ClassCache {

   private static final ConcurrentHashMap<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

   private ClassCache() {
   }

   public static Class<?> getClass(String className) throws ClassNotFoundException {
      Class<?> c = classes.get(className);
      if (c == null) {
         c = Class.forName(className, true, WTContext.getResourceLoader());
         classes.putIfAbsent(className, c);
      }
      return c;
   }
}
