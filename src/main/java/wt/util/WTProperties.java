package wt.util;

import java.applet.Applet;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WTProperties extends Properties {

   static final long serialVersionUID = 1;

   private static final String PROPERTIES_FILE = "wt.properties";
   private static final Pattern REFERENCE = Pattern.compile("\\$\\(([^)]+)\\)");
   private static final PropertyChangeSupport localListeners = new PropertyChangeSupport(WTProperties.class);

   private static WTProperties localProperties;
   private static final Map<URL, WTProperties> serverProperties = new HashMap<URL, WTProperties>();

   private transient PropertyChangeSupport setListeners;
   private URL url;
   private boolean fromServerFile;

   private WTProperties() {
      super();
   }

   public WTProperties(Properties defaults) {
      super(defaults);
   }

   public static synchronized WTProperties getLocalProperties() throws IOException {
      if (localProperties == null) {
         WTProperties props = new WTProperties();
         URL url = WTContext.getResourceLoader().getResource(PROPERTIES_FILE);
         if (url != null) {
            try (InputStream in = url.openStream()) {
               props.load(in);
            }
            props.fromServerFile = true;
            props.url = url;
         }
         props.applySystemProperties();
         props.resolveReferences();
         localProperties = props;
      }
      return localProperties;
   }

   public static WTProperties getServerProperties() throws IOException {
      return getServerProperties(getServerCodebase());
   }

   public static synchronized WTProperties getServerProperties(URL codebase) throws IOException {
      WTProperties local = getLocalProperties();
      if (local.fromServerFile && (codebase == null || sameCodebase(codebase, local)))
         return local;
      WTProperties props = serverProperties.get(codebase);
      if (props == null) {
         props = new WTProperties();
         props.url = new URL(codebase, PROPERTIES_FILE);
         try (InputStream in = props.url.openStream()) {
            props.load(in);
         }
         props.resolveReferences();
         serverProperties.put(codebase, props);
      }
      return props;
   }

   private static boolean sameCodebase(URL codebase, WTProperties local) throws IOException {
      String localCodebase = local.getProperty("wt.server.codebase");
      return localCodebase == null || toCodebaseURL(localCodebase).equals(toCodebaseURL(codebase.toExternalForm()));
   }

   private static URL toCodebaseURL(String codebase) throws IOException {
      return new URL(codebase.endsWith("/") ? codebase : codebase + "/");
   }

   public static WTProperties getAppletProperties() throws IOException {
      return getServerProperties();
   }

   public static URL getServerCodebase() throws IOException {
      return getServerCodebase(null, getLocalProperties());
   }

   public static URL getServerCodebase(Applet applet, Properties props) throws IOException {
      if (applet != null)
         return applet.getCodeBase();
      String codebase = props.getProperty("wt.server.codebase");
      if (codebase == null)
         throw new IOException("wt.server.codebase");
      return toCodebaseURL(codebase);
   }

   public static void reset() throws IOException {
      WTProperties old;
      synchronized (WTProperties.class) {
         old = localProperties;
         localProperties = null;
         serverProperties.clear();
      }
      if (old != null) {
         localListeners.firePropertyChange(null, old, null);
         if (old.setListeners != null) {
            WTProperties current = getLocalProperties();
            for (PropertyChangeListener l : old.setListeners.getPropertyChangeListeners())
               current.addSetPropertyChangeListener(l);
            old.setListeners.firePropertyChange(null, old, null);
         }
      }
   }

   public URL getURL() {
      return url;
   }

   public static void addLocalPropertyChangeListener(PropertyChangeListener listener) {
      localListeners.addPropertyChangeListener(listener);
   }

   public synchronized void addSetPropertyChangeListener(PropertyChangeListener listener) {
      if (setListeners == null)
         setListeners = new PropertyChangeSupport(this);
      setListeners.addPropertyChangeListener(listener);
   }

   public synchronized Object setProperty(String key, String value) {
      Object old = super.setProperty(key, value);
      if (setListeners != null)
         setListeners.firePropertyChange(key, old, value);
      return old;
   }

   public boolean getProperty(String key, boolean defaultValue) {
      String value = getProperty(key);
      return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
   }

   public int getProperty(String key, int defaultValue) {
      String value = getProperty(key);
      if (value == null)
         return defaultValue;
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   private void applySystemProperties() {
      Properties sys = System.getProperties();
      for (Enumeration<?> e = sys.propertyNames(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         if (containsKey(key) || key.startsWith("wt.") || key.startsWith("com.ptc."))
            put(key, sys.getProperty(key));
      }
      if (getProperty("wt.home") == null)
         put("wt.home", System.getProperty("user.dir"));
   }

   private void resolveReferences() {
      for (String key : stringPropertyNames())
         put(key, resolve(getProperty(key), 0));
   }

   public String substitute(String value) {
      return resolve(value, 0);
   }

   private String resolve(String value, int depth) {
      if (value == null || depth > 16 || value.indexOf("$(") < 0)
         return value;
      Matcher m = REFERENCE.matcher(value);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
         String name = m.group(1);
         String replacement = getProperty(name);
         if (replacement == null)
            replacement = System.getProperty(name);
         if (replacement == null)
            replacement = m.group();
         else
            replacement = resolve(replacement, depth + 1);
         m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }
      m.appendTail(sb);
      return sb.toString();
   }
}
