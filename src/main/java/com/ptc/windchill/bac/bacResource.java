package com.ptc.windchill.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.windchill.bac.bacResource")
public final class bacResource extends WTListResourceBundle {

	@RBEntry("Error: Package {0} is not found.")
	public static final String PACKAGE_NOT_FOUND = "PACKAGE_NOT_FOUND";

	@RBEntry("Error: Delivery {0} is not found.")
	public static final String DELIVERY_NOT_FOUND = "DELIVERY_NOT_FOUND";

	@RBEntry("Error: Delivery {0} has later deliveries to target {1}: {2}. Use the force option to delete them as well.")
	public static final String DEPENDENT_DELIVERIES = "DEPENDENT_DELIVERIES";

	@RBEntry("Error: The package file {0} could not be written.")
	public static final String EXPORT_FAILED = "EXPORT_FAILED";

	@RBEntry("Error: No collection delegate is registered for the object type {0}.")
	public static final String NO_COLLECTION_DELEGATE = "NO_COLLECTION_DELEGATE";

	@RBEntry("Error: {0} holds no package.xml of a package export.")
	public static final String NOT_A_PACKAGE = "NOT_A_PACKAGE";

	@RBEntry("Error: Received delivery {0} is already imported.")
	public static final String RD_ALREADY_IMPORTED = "RD_ALREADY_IMPORTED";

	@RBEntry("Error: Received delivery {0} is not ready for import: {1}")
	public static final String RD_NOT_READY = "RD_NOT_READY";
}
