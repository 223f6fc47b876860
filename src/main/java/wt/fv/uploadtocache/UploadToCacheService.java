package wt.fv.uploadtocache;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface UploadToCacheService {

	CacheDescriptor getCacheDescriptor(int file_number, boolean useMasterCache) throws WTException;
}
