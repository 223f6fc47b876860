package wt.epm.download;

import wt.epm.download.cache.CacheHandler;
import wt.fc.Persistable;
import wt.util.WTException;

public class NDPersistable implements EPMNDPersistable {
   private Persistable delegate;
   private CacheHandler cacheHandler;

   public void init(Persistable delegate, CacheHandler cacheHandler) {
      this.delegate = delegate;
      this.cacheHandler = cacheHandler;
   }

   public Persistable getDelegate() {
      return delegate;
   }

   public Persistable getPersistable() throws WTException {
      return getDelegate();
   }

   protected <T extends CacheHandler> T getCacheHandler(Class<T> handlerClass) throws WTException {
      return cacheHandler.getCacheHandler(handlerClass);
   }
}
