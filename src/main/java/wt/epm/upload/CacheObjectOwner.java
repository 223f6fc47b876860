package wt.epm.upload;

import wt.util.WTException;

public interface CacheObjectOwner {

    Cache getCache() throws WTException;

    void releaseChildObject(CacheObject child) throws WTException;
}
