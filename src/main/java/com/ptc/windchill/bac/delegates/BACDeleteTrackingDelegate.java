package com.ptc.windchill.bac.delegates;

import com.ptc.windchill.bac.BACDeleteInfo;

import java.util.Map;

import wt.fc.Persistable;
import wt.util.WTException;

public interface BACDeleteTrackingDelegate {

	Map<Persistable, BACDeleteInfo> getDeleteInfo(Object eventObject) throws WTException;
}
