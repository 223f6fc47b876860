package wt.folder;

import wt.services.ServiceFactory;
import wt.util.WTProperties;

public class FolderServerHelper {

    public static final FolderServiceSvr service = ServiceFactory.getService(FolderServiceSvr.class);

    private static final boolean CACHE_ENABLED;

    static {
        try {
            CACHE_ENABLED = WTProperties.getLocalProperties().getProperty("wt.folder.cache.enabled", true);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    static FolderCache getCache() {
        return CACHE_ENABLED ? DefaultFolderCache.getInstance() : PassThruFolderCache.getInstance();
    }
}
