package com.ptc.windchill.bac;

import java.io.Serializable;

import wt.services.StandardManager;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

public class StandardBACService extends StandardManager implements BACService, Serializable {

	private static final String CLASSNAME = StandardBACService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardBACService newStandardBACService() throws WTException {
		StandardBACService service = new StandardBACService();
		service.initialize();
		return service;
	}

	public Repository getLocalRepository() throws WTException {
		return FederatableServerHelper.getLocalRepository();
	}
}
