package wt.fv.uploadtocache;

import wt.util.WTException;

public interface UploadToCacheService {

	CacheDescriptor getCacheDescriptor(int file_number, boolean useMasterCache) throws WTException;
}
