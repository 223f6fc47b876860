package wt.boot;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

public class WTRMIClassLoaderSpi extends RMIClassLoaderSpi {

   private final RMIClassLoaderSpi delegate = RMIClassLoader.getDefaultProviderInstance();

   private static ClassLoader localLoader(ClassLoader defaultLoader) {
      if (defaultLoader != null)
         return defaultLoader;
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return (loader != null) ? loader : WTRMIClassLoaderSpi.class.getClassLoader();
   }

   public Class<?> loadClass(String codebase, String name, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
      try {
         return Class.forName(name, false, localLoader(defaultLoader));
      } catch (ClassNotFoundException e) {
         return delegate.loadClass(codebase, name, defaultLoader);
      }
   }

   public Class<?> loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException {
      return delegate.loadProxyClass(codebase, interfaces, localLoader(defaultLoader));
   }

   public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
      return delegate.getClassLoader(codebase);
   }

   public String getClassAnnotation(Class<?> cl) {
      return delegate.getClassAnnotation(cl);
   }
}
