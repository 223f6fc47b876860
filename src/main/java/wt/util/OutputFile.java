package wt.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class OutputFile {

   private static final Map<String, OutputFile> files = new HashMap<String, OutputFile>();

   private final String path;
   private PrintWriter writer;

   private OutputFile(String path) {
      this.path = path;
   }

   public static synchronized OutputFile get(String path) {
      OutputFile file = files.get(path);
      if (file == null) {
         file = new OutputFile(path);
         files.put(path, file);
      }
      return file;
   }

   public synchronized boolean open() {
      if (writer == null) {
         try {
            writer = new PrintWriter(new FileWriter(path), true);
         } catch (IOException e) {
            return false;
         }
      }
      return true;
   }

   public synchronized void print(String s) {
      if (writer != null)
         writer.print(s);
   }

   public synchronized void println(String s) {
      if (writer != null)
         writer.println(s);
   }

   public synchronized void close() {
      if (writer != null) {
         writer.close();
         writer = null;
      }
   }
}
