package wt.notify.templateProcessor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.notify.templateProcessor.templateProcessorResource")
public final class templateProcessorResource extends WTListResourceBundle
{
	@RBEntry("Caused by:")
	public static final String CAUSED_BY = "3";

	@RBEntry("Transaction:")
	public static final String TRANSACTION = "4";

	@RBEntry("Message:")
	public static final String MESSAGE = "7";

	@RBEntry("Context:")
	public static final String CONTEXT = "12";

	@RBEntry("Category:")
	public static final String CATEGORY = "18";

	@RBEntry("View subscription")
	public static final String VIEW_SUBSCRIPTION = "21";

	@RBEntry("{0}")
	public static final String SUBJECT = "22";

	@RBEntry("Folder:")
	public static final String FOLDER = "26";

	@RBEntry("yyyy-MM-dd HH:mm:ss z")
	public static final String TIMESTAMP_FORMAT = "36";

	@RBEntry("{0}")
	public static final String TEXT = "51";

	@RBEntry("Notification: ")
	public static final String NOTIFICATION_LEAD = "60";

	@RBEntry(" Event: {0}")
	public static final String EVENT_PART = "62";

	@RBEntry(" Folder: {0}")
	public static final String FOLDER_PART = "65";

	@RBEntry("{0} on {1}")
	public static final String EVENT_ON_CLASS = "251";

	@RBEntry("Name")
	public static final String LABEL_NAME = "359";

	@RBEntry("Manager notification: ")
	public static final String MANAGER_LEAD = "373";

	@RBEntry("Owner notification: ")
	public static final String OWNER_LEAD = "374";

	@RBEntry("Old value")
	public static final String OLD_VALUE = "401";

	@RBEntry("New value")
	public static final String NEW_VALUE = "402";

	@RBEntry("Product:")
	public static final String PRODUCT_NAME = "PRODUCT_NAME";

	@RBEntry("Project:")
	public static final String PROJECT_NAME = "PROJECT_NAME";

	@RBEntry("Library:")
	public static final String LIBRARY_NAME = "LIBRARY_NAME";

	@RBEntry("Organization:")
	public static final String ORGANIZATION_NAME = "ORGANIZATION_NAME";

	@RBEntry("Site:")
	public static final String SITE_NAME = "SITE_NAME";
}
