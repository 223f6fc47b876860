package wt.epm.download.cache;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.util.WTException;

public abstract class CacheHandler {
   private static final EPMLogger logger = EPMLogger.getLogger(CacheHandler.class);

   private Map<Class<? extends CacheHandler>, CacheHandler> handlers;
   private Map<QueryKey, Persistable> objects;
   private long profilerStart;

   protected CacheHandler() {
      handlers = new LinkedHashMap<Class<? extends CacheHandler>, CacheHandler>();
      handlers.put(getClass(), this);
      objects = new LinkedHashMap<QueryKey, Persistable>();
   }

   protected abstract void init() throws WTException;

   public <T extends CacheHandler> T getCacheHandler(Class<T> handlerClass) throws WTException {
      CacheHandler handler = handlers.get(handlerClass);
      if (handler == null) {
         for (CacheHandler registered : handlers.values()) {
            if (handlerClass.isInstance(registered)) {
               handler = registered;
               break;
            }
         }
      }
      if (handler == null) {
         if (Modifier.isAbstract(handlerClass.getModifiers())) {
            throw new WTException("No cache handler registered for " + handlerClass.getName());
         }
         try {
            handler = handlerClass.getDeclaredConstructor().newInstance();
         } catch (ReflectiveOperationException e) {
            throw new WTException(e);
         }
         handler.handlers = handlers;
         handler.objects = objects;
      }
      handlers.put(handlerClass, handler);
      return handlerClass.cast(handler);
   }

   protected void cacheObject(Persistable object) {
      objects.put(object.getPersistInfo().getObjectIdentifier(), object);
   }

   protected Persistable getCachedObject(QueryKey key) {
      return objects.get(key);
   }

   protected void startProfiler() {
      profilerStart = logger.starttiming(getClass().getName() + " loading");
   }

   protected void stopProfiler() {
      logger.elapsedTime(getClass().getName() + " loaded", profilerStart);
   }
}
