package wt.boot;

public final class WTRMIClassLoaderSPIUtil {

   private static final String SPI_PROPERTY = "java.rmi.server.RMIClassLoaderSpi";

   private WTRMIClassLoaderSPIUtil() {
   }

   public static synchronized void useWTRMIClassLoaderSPI() {
      if (System.getProperty(SPI_PROPERTY) == null && WTRMIClassLoaderSpi.class.getClassLoader() == ClassLoader.getSystemClassLoader())
         System.setProperty(SPI_PROPERTY, WTRMIClassLoaderSpi.class.getName());
   }
}
