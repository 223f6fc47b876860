package com.ptc.windchill.bac;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContainerHelper;
import wt.team.WTRoleHolder2;
import wt.util.WTException;

public final class BACServerHelper {

	private BACServerHelper() {
	}

	public static WTCollection getAllContainers() throws WTException {
		return new WTHashSet(WTContainerHelper.service.getContainers(new ContainerSpec())).subCollection(WTRoleHolder2.class);
	}
}
