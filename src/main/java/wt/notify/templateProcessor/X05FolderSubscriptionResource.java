package wt.notify.templateProcessor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.notify.templateProcessor.X05FolderSubscriptionResource")
public final class X05FolderSubscriptionResource extends WTListResourceBundle
{
	@RBEntry("{0} created in folder {1} of project {2}")
	public static final String CREATE_IN_FOLDER_SUBJECT_FOR_PROJECT = "1";

	@RBEntry("{0} created in folder {1} of product {2}")
	public static final String CREATE_IN_FOLDER_SUBJECT_FOR_PRODUCT = "2";

	@RBEntry("{0} created in folder {1} of library {2}")
	public static final String CREATE_IN_FOLDER_SUBJECT_FOR_LIBRARY = "3";

	@RBEntry("{0} checked in in folder {1} of project {2}")
	public static final String CHECK_IN_IN_FOLDER_SUBJECT_FOR_PROJECT = "4";

	@RBEntry("{0} checked in in folder {1} of product {2}")
	public static final String CHECK_IN_IN_FOLDER_SUBJECT_FOR_PRODUCT = "5";

	@RBEntry("{0} checked in in folder {1} of library {2}")
	public static final String CHECK_IN_IN_FOLDER_SUBJECT_FOR_LIBRARY = "6";

	@RBEntry("{0} changed to state {1} in folder {2} of project {3}")
	public static final String STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_PROJECT = "7";

	@RBEntry("{0} changed to state {1} in folder {2} of product {3}")
	public static final String STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_PRODUCT = "8";

	@RBEntry("{0} changed to state {1} in folder {2} of library {3}")
	public static final String STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_LIBRARY = "9";

	@RBEntry("Objects created in folder {0} of project {1}")
	public static final String MULTI_CREATE_IN_FOLDER_SUBJECT_FOR_PROJECT = "10";

	@RBEntry("Objects created in folder {0} of product {1}")
	public static final String MULTI_CREATE_IN_FOLDER_SUBJECT_FOR_PRODUCT = "11";

	@RBEntry("Objects created in folder {0} of library {1}")
	public static final String MULTI_CREATE_IN_FOLDER_SUBJECT_FOR_LIBRARY = "12";

	@RBEntry("Objects checked in in folder {0} of project {1}")
	public static final String MULTI_CHECK_IN_IN_FOLDER_SUBJECT_FOR_PROJECT = "13";

	@RBEntry("Objects checked in in folder {0} of product {1}")
	public static final String MULTI_CHECK_IN_IN_FOLDER_SUBJECT_FOR_PRODUCT = "14";

	@RBEntry("Objects checked in in folder {0} of library {1}")
	public static final String MULTI_CHECK_IN_IN_FOLDER_SUBJECT_FOR_LIBRARY = "15";

	@RBEntry("Objects changed state in folder {0} of project {1}")
	public static final String MULTI_STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_PROJECT = "16";

	@RBEntry("Objects changed state in folder {0} of product {1}")
	public static final String MULTI_STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_PRODUCT = "17";

	@RBEntry("Objects changed state in folder {0} of library {1}")
	public static final String MULTI_STATE_CHANGE_IN_FOLDER_SUBJECT_FOR_LIBRARY = "18";

	@RBEntry("{0}")
	public static final String CUSTOM_SUBJECT = "20";
}
