package wt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class MappedRegistry {

   private static final String RESOURCE = "wt.util.utilResource";

   private final Map<String, List<String>> entries = new TreeMap<String, List<String>>();

   private MappedRegistry(Properties props) {
      for (String key : props.stringPropertyNames()) {
         List<String> values = new ArrayList<String>();
         for (String v : props.getProperty(key).split("[,\\s]+"))
            if (v.length() > 0)
               values.add(v);
         entries.put(key, values);
      }
   }

   public static MappedRegistry get(String name) throws WTException {
      return get(name, null);
   }

   public static MappedRegistry get(String name, String directory) throws WTException {
      Properties props = new Properties();
      try {
         InputStream in = (directory != null) ? new FileInputStream(new File(directory, name)) : WTContext.getResourceLoader().getResourceAsStream(name);
         if (in == null)
            throw new WTException(RESOURCE, utilResource.REGISTRY_NOT_FOUND, new Object[] { name });
         try {
            props.load(in);
         } finally {
            in.close();
         }
      } catch (IOException e) {
         throw new WTException(e, RESOURCE, utilResource.REGISTRY_NOT_FOUND, new Object[] { name });
      }
      return new MappedRegistry(props);
   }

   public Iterator<String> keys() {
      return entries.keySet().iterator();
   }

   public Iterator<String> values(String key) {
      List<String> values = entries.get(key);
      return (values != null) ? values.iterator() : Collections.<String>emptyList().iterator();
   }

   public Iterator<String> elements() {
      List<String> all = new ArrayList<String>();
      for (List<String> values : entries.values())
         all.addAll(values);
      return all.iterator();
   }

   public int count(String key) {
      List<String> values = entries.get(key);
      return (values != null) ? values.size() : 0;
   }

   public int countPair(String key, String value) {
      List<String> values = entries.get(key);
      return (values != null) ? Collections.frequency(values, value) : 0;
   }
}
