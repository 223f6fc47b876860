package wt.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceLister {

   public static String[] list(String name, FilenameFilter filter) throws IOException {
      String dir = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
      TreeSet<String> names = new TreeSet<String>();
      Enumeration<URL> urls = WTContext.getResourceLoader().getResources(dir);
      while (urls.hasMoreElements()) {
         URL url = urls.nextElement();
         if ("file".equals(url.getProtocol())) {
            File folder;
            try {
               folder = new File(url.toURI());
            }
            catch (Exception e) {
               folder = new File(url.getPath());
            }
            String[] files = folder.list(filter);
            for (int i = 0; files != null && i < files.length; i++)
               names.add(files[i]);
         }
         else {
            URLConnection connection = url.openConnection();
            if (connection instanceof JarURLConnection) {
               JarFile jar = ((JarURLConnection) connection).getJarFile();
               String prefix = dir + '/';
               for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                  String entry = e.nextElement().getName();
                  if (entry.startsWith(prefix) && entry.indexOf('/', prefix.length()) < 0 && entry.length() > prefix.length()) {
                     String file = entry.substring(prefix.length());
                     if (filter == null || filter.accept(null, file))
                        names.add(file);
                  }
               }
            }
         }
      }
      return names.isEmpty() ? null : names.toArray(new String[names.size()]);
   }
}
