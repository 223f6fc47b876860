package wt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtil {

   private FileUtil() {
   }

   public static boolean unzipFile(File zipFile, File directory, boolean overwrite) throws IOException {
      try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
         return unzipFile(in, directory, overwrite);
      }
   }

   public static boolean unzipFile(ZipInputStream in, File directory, boolean overwrite) throws IOException {
      String root = directory.getCanonicalPath() + File.separator;
      boolean any = false;
      byte[] buffer = new byte[8192];
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
         File target = new File(directory, entry.getName());
         if (!target.getCanonicalPath().startsWith(root))
            throw new IOException("Zip entry outside target directory: " + entry.getName());
         if (entry.isDirectory()) {
            target.mkdirs();
            continue;
         }
         if (target.exists() && !overwrite)
            continue;
         target.getParentFile().mkdirs();
         try (OutputStream out = new FileOutputStream(target)) {
            for (int n; (n = in.read(buffer)) > 0;)
               out.write(buffer, 0, n);
         }
         any = true;
      }
      return any;
   }

   public static boolean deleteDirectory(String path, boolean recursive) throws IOException {
      return delete(new File(path), recursive);
   }

   private static boolean delete(File file, boolean recursive) throws IOException {
      File[] children = file.listFiles();
      if (children != null && children.length > 0) {
         if (!recursive)
            return false;
         for (File child : children)
            delete(child, true);
      }
      if (file.exists() && !file.delete())
         throw new IOException("Cannot delete " + file);
      return true;
   }
}
