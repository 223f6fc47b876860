package wt.epm.upload;

import wt.part.WTPartMaster;
import wt.util.WTException;

public class CacheWTPartMaster extends CacheObject {

    public CacheWTPartMaster(CacheObjectOwner owner, WTPartMaster master) throws WTException {
        super(owner, master);
    }
}
