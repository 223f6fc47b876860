package com.ptc.windchill.bac;

import wt.method.RemoteInterface;
import wt.ufid.Repository;
import wt.util.WTException;

@RemoteInterface
public interface BACService {

	Repository getLocalRepository() throws WTException;
}
