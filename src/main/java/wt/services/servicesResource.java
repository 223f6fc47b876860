package wt.services;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.services.servicesResource")
public final class servicesResource extends WTListResourceBundle
{
	@RBEntry("The services file \"{0}\" could not be read.")
	public static final String SERVICES_FILE_UNREADABLE = "0";

	@RBEntry("The service entry \"{0}\" has no numeric startup order and is skipped.")
	public static final String BAD_SERVICE_ORDER = "1";

	@RBEntry("The service \"{0}\" is not in this build and is skipped: {1}")
	public static final String SERVICE_NOT_IN_BUILD = "2";

	@RBEntry("The service \"{0}\" could not be started.")
	public static final String SERVICE_START_FAILED = "3";

	@RBEntry("Started service \"{0}\".")
	public static final String SERVICE_STARTED = "4";

	@RBEntry("The service \"{0}\" could not be shut down.")
	public static final String SERVICE_SHUTDOWN_FAILED = "5";

	@RBEntry("The service \"{0}\" is not started.")
	public static final String SERVICE_NOT_STARTED = "6";

	@RBEntry("All services started.")
	public static final String ALL_SERVICES_STARTED = "20";
}
