package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbCommonHelper;

public class IXLogger {

	public static final String TARGET_VERSION = IxbCommonHelper.TARGET_VERSION_ATTR_NAME;

	public static final String IX_APPLICATION_CONTEXT = IxbCommonHelper.IX_APPLICATION_CONTEXT;
}
