package com.ptc.windchill.rd.cli;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB")
public final class ReceivedDeliveryCLIRB extends WTListResourceBundle {

	@RBEntry("Location of the delivery file to import.")
	public static final String RD_LOCATION_OPTION_DESCRIPTION = "RD_LOCATION_OPTION_DESCRIPTION";

	@RBEntry("Save the resolutions applied to conflicts.")
	public static final String SAVE_APPLIED_RESOLUTIONS_DESCRIPTION = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION";

	@RBEntry("Resolve conflicts with their default resolutions.")
	public static final String USE_DEFAULT_RESOLUTIONS_DESCRIPTION = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION";

	@RBEntry("Resolve conflicts with the resolutions saved before.")
	public static final String USE_SAVED_RESOLUTIONS_DESCRIPTION = "USE_SAVED_RESOLUTIONS_DESCRIPTION";

	@RBEntry("Error: No delivery file is given in {0}.")
	public static final String NO_DELIVERY_FILE = "NO_DELIVERY_FILE";

	@RBEntry("Error: {0} is not a readable zip file.")
	public static final String INVALID_ZIP_FILE = "INVALID_ZIP_FILE";

	@RBEntry("Error: The container {0} is not found.")
	public static final String CONTAINER_NOT_FOUND = "CONTAINER_NOT_FOUND";

	@RBEntry("Error: Received delivery {0} cannot be imported before the older deliveries from the same source: {1}")
	public static final String OLDER_DELIVERIES_NOT_IMPORTED = "OLDER_DELIVERIES_NOT_IMPORTED";
}
