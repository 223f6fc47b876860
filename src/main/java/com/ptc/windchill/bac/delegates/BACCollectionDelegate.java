package com.ptc.windchill.bac.delegates;

import com.ptc.windchill.bac.BACCollectionSpec;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BACCollectionDelegate {

	WTCollection collect(BACCollectionSpec spec) throws WTException;
}
