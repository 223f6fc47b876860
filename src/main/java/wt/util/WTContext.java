package wt.util;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class WTContext {

   private static final Logger logger = LogR.getLogger(WTContext.class.getName());

   private static final Map<ThreadGroup, WTContext> contexts = new WeakHashMap<ThreadGroup, WTContext>();
   private static final Map<Object, WTContext> objectContexts = new WeakHashMap<Object, WTContext>();
   private static final ThreadLocal<ThreadGroup> contextGroup = new ThreadLocal<ThreadGroup>();
   private static final ThreadLocal<WTContext> threadContext = new ThreadLocal<WTContext>();
   private static final ThreadLocal<Boolean> isolationMode = new ThreadLocal<Boolean>();

   private static WTContext globalContext;
   private static volatile boolean lenientLookup = true;
   private static volatile boolean vetoGlobalContextDestruction;
   private static volatile boolean haltOnExit;
   private static volatile boolean throwExceptionOnExit = true;
   private static volatile TimeZone defaultTimeZone;

   private final ThreadGroup threadGroup;
   private final Applet applet;
   private final Hashtable<Object, Object> values = new Hashtable<Object, Object>();
   private final List<AppletListener> appletListeners = new ArrayList<AppletListener>();
   private TimeZone timeZone;
   private boolean destroyed;

   private WTContext(ThreadGroup threadGroup, Applet applet) {
      this.threadGroup = threadGroup;
      this.applet = applet;
   }

   public static void init() {
      init((String[]) null, false);
   }

   public static synchronized void init(Applet applet) {
      WTContext context = new WTContext(getContextGroup(), applet);
      synchronized (contexts) {
         contexts.put(context.threadGroup, context);
      }
      synchronized (objectContexts) {
         objectContexts.put(applet, context);
      }
   }

   public static void init(String[] args) {
      init(args, false);
   }

   public static synchronized void init(String[] args, boolean application) {
      boolean propertiesSet = false;
      for (String arg : (args == null) ? new String[0] : args) {
         if (arg == null)
            continue;
         String a = arg.startsWith("-D") ? arg.substring(2) : arg;
         int eq = a.indexOf('=');
         if (eq > 0) {
            System.setProperty(a.substring(0, eq), a.substring(eq + 1));
            propertiesSet = true;
         }
      }
      if (propertiesSet) {
         try {
            WTProperties.reset();
         } catch (IOException e) {
            throw new WTRuntimeException(e);
         }
      }
      if (globalContext == null || globalContext.destroyed) {
         ThreadGroup group = application ? rootThreadGroup() : currentThreadGroup();
         globalContext = new WTContext(group, null);
         synchronized (contexts) {
            contexts.put(group, globalContext);
         }
      }
   }

   private static ThreadGroup rootThreadGroup() {
      ThreadGroup group = Thread.currentThread().getThreadGroup();
      while (group.getParent() != null)
         group = group.getParent();
      return group;
   }

   public static ThreadGroup currentThreadGroup() {
      return Thread.currentThread().getThreadGroup();
   }

   public static ThreadGroup getContextGroup() {
      ThreadGroup group = contextGroup.get();
      if (group == null && Thread.currentThread() instanceof WTThread)
         group = ((WTThread) Thread.currentThread()).getContextGroup();
      return (group != null) ? group : currentThreadGroup();
   }

   public static void setContextGroup(ThreadGroup group) {
      if (group == null)
         contextGroup.remove();
      else
         contextGroup.set(group);
   }

   public static boolean isInIsolationMode() {
      return isolationMode.get() != null;
   }

   public static void enterIsolationMode() {
      isolationMode.set(Boolean.TRUE);
   }

   public static Object leaveIsolationMode() {
      Object previous = isolationMode.get();
      isolationMode.remove();
      return previous;
   }

   public static void reenterIsolationMode(Object previous) {
      if (previous == null)
         isolationMode.remove();
      else
         isolationMode.set((Boolean) previous);
   }

   public static WTContext init(ThreadGroup group) {
      synchronized (contexts) {
         WTContext context = contexts.get(group);
         if (context == null || context.destroyed) {
            context = new WTContext(group, null);
            contexts.put(group, context);
         }
         return context;
      }
   }

   public static WTContext newContext() {
      return new WTContext(currentThreadGroup(), null);
   }

   public static void setLenientLookup(boolean lenient) {
      lenientLookup = lenient;
   }

   public static void setVetoGlobalContextDestruction(boolean veto) {
      vetoGlobalContextDestruction = veto;
   }

   public static void setDefaultTimeZone(TimeZone tz) {
      defaultTimeZone = tz;
   }

   public static WTContext findContext() {
      WTContext context = threadContext.get();
      if (context != null)
         return context;
      return findContext(getContextGroup());
   }

   private static WTContext findContext(ThreadGroup group) {
      WTContext context;
      synchronized (contexts) {
         for (ThreadGroup g = group; g != null; g = g.getParent()) {
            context = contexts.get(g);
            if (context != null && !context.destroyed)
               return context;
            if (!lenientLookup && contextGroup.get() != null)
               break;
         }
      }
      return null;
   }

   public static WTContext getContext() {
      WTContext context = findContext();
      if (context != null)
         return context;
      synchronized (WTContext.class) {
         if (globalContext == null || globalContext.destroyed)
            init();
         return globalContext;
      }
   }

   public static WTContext getContext(ThreadGroup group) {
      WTContext context = findContext(group);
      return (context != null) ? context : getContext();
   }

   public static WTContext getContext(Object object) {
      synchronized (objectContexts) {
         WTContext context = lookupObjectContext(object);
         if (context != null)
            return context;
      }
      return getContext();
   }

   public static void setContext(Object object) {
      if (object == null) {
         threadContext.remove();
         return;
      }
      if (object instanceof WTContext) {
         threadContext.set((WTContext) object);
         return;
      }
      WTContext context;
      synchronized (objectContexts) {
         context = lookupObjectContext(object);
         if (context == null) {
            context = (object instanceof Applet) ? new WTContext(currentThreadGroup(), (Applet) object) : getContext();
            objectContexts.put(object, context);
         }
      }
      threadContext.set(context);
   }

   private static WTContext lookupObjectContext(Object object) {
      for (Object o = object; o != null; o = (o instanceof Component) ? ((Component) o).getParent() : null) {
         WTContext context = objectContexts.get(o);
         if (context != null)
            return context;
      }
      return null;
   }

   public static ClassLoader getResourceLoader() {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return (loader != null) ? loader : WTContext.class.getClassLoader();
   }

   public static void useHaltOnExit() {
      haltOnExit = true;
   }

   public static boolean isUseHaltOnExit() {
      return haltOnExit;
   }

   public static void setThrowExceptionOnExit(boolean throwException) {
      throwExceptionOnExit = throwException;
   }

   public static void exit(int status) {
      if (haltOnExit)
         Runtime.getRuntime().halt(status);
      try {
         System.exit(status);
      } catch (SecurityException e) {
         if (throwExceptionOnExit)
            throw e;
         logger.error("exit(" + status + ") refused", e);
      }
   }

   public static void globalStop() {
      List<WTContext> all;
      synchronized (contexts) {
         all = new ArrayList<WTContext>(contexts.values());
      }
      synchronized (objectContexts) {
         for (WTContext c : objectContexts.values())
            if (!all.contains(c))
               all.add(c);
      }
      for (WTContext c : all) {
         c.stop();
         if (c != globalContext || !vetoGlobalContextDestruction)
            c.destroy();
      }
   }

   public static void globalHalt() {
      useHaltOnExit();
      globalStop();
      exit(-1);
   }

   public Locale getLocale() {
      Locale l = (applet != null) ? applet.getLocale() : null;
      return (l != null) ? l : Locale.getDefault();
   }

   public TimeZone getTimeZone() {
      TimeZone tz = timeZone;
      if (tz == null)
         tz = defaultTimeZone;
      return (tz != null) ? tz : TimeZone.getDefault();
   }

   public void setTimeZone(TimeZone tz) {
      timeZone = tz;
   }

   public ThreadGroup getThreadGroup() {
      return threadGroup;
   }

   public Object get(Object key) {
      return values.get(key);
   }

   public Object put(Object key, Object value) {
      return (value == null) ? values.remove(key) : values.put(key, value);
   }

   public Object remove(Object key) {
      return values.remove(key);
   }

   public String getParameter(String name) {
      return (applet != null) ? applet.getParameter(name) : System.getProperty(name);
   }

   public Applet getApplet() {
      return applet;
   }

   public AppletContext getAppletContext() {
      return (applet != null) ? applet.getAppletContext() : null;
   }

   public URL getCodeBase() {
      if (applet != null)
         return applet.getCodeBase();
      try {
         return WTProperties.getServerCodebase();
      }
      catch (IOException e) {
         throw new java.io.UncheckedIOException(e);
      }
   }

   public void showDocument(URL url, String target) {
      AppletContext ac = getAppletContext();
      if (ac != null)
         ac.showDocument(url, target);
      else
         openInDesktop(url);
   }

   public void showDocument(URL url) {
      showDocument(url, "_blank");
   }

   private static void openInDesktop(URL url) {
      try {
         java.awt.Desktop.getDesktop().browse(url.toURI());
      } catch (Exception e) {
         logger.error("Cannot show " + url, e);
      }
   }

   public Image getImage(URL url) {
      return (applet != null) ? applet.getImage(url) : java.awt.Toolkit.getDefaultToolkit().getImage(url);
   }

   public Image getImage(String name) {
      int adornments = name.indexOf('+');
      String location = (adornments < 0) ? name : name.substring(0, adornments);
      try {
         return getImage(new URL(getCodeBase(), location));
      } catch (IOException e) {
         URL local = WTContext.class.getClassLoader().getResource(location);
         return (local != null) ? getImage(local) : java.awt.Toolkit.getDefaultToolkit().getImage(location);
      }
   }

   public Frame getParentFrame() {
      for (Component c = applet; c != null; c = c.getParent())
         if (c instanceof Frame)
            return (Frame) c;
      return null;
   }

   public InputStream getResourceAsStream(String name) {
      String n = name.startsWith("/") ? name.substring(1) : name;
      return getResourceLoader().getResourceAsStream(n);
   }

   public InputStream getResourceAsStream(URL base, String name) throws IOException {
      String n = name.startsWith("/") ? name.substring(1) : name;
      return new URL(base, n).openStream();
   }

   public InputStream getServerResourceAsStream(String name) throws IOException {
      InputStream in = getResourceAsStream(name);
      return (in != null) ? in : getResourceAsStream(WTProperties.getServerCodebase(), name);
   }

   public void addAppletListener(AppletListener listener) {
      synchronized (appletListeners) {
         appletListeners.add(listener);
      }
   }

   private AppletListener[] listeners() {
      synchronized (appletListeners) {
         return appletListeners.toArray(new AppletListener[appletListeners.size()]);
      }
   }

   public void start() {
      for (AppletListener l : listeners())
         l.start();
   }

   public void stop() {
      for (AppletListener l : listeners()) {
         try {
            l.stop();
         } catch (RuntimeException e) {
            logger.error("AppletListener.stop() failed", e);
         }
      }
   }

   public void destroy(Applet applet) {
      if (applet == this.applet)
         destroy();
   }

   public void destroy() {
      if (destroyed)
         return;
      for (AppletListener l : listeners()) {
         try {
            l.destroy();
         } catch (RuntimeException e) {
            logger.error("AppletListener.destroy() failed", e);
         }
      }
      destroyed = true;
      synchronized (contexts) {
         contexts.values().remove(this);
      }
      synchronized (objectContexts) {
         objectContexts.values().removeIf(c -> c == this);
      }
      values.clear();
   }
}
