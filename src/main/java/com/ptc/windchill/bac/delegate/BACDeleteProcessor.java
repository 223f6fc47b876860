package com.ptc.windchill.bac.delegate;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BACDeleteProcessor {

    public void delete(WTCollection collection) throws WTException;
}
