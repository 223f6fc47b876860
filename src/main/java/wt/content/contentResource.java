package wt.content;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.content.contentResource")
public final class contentResource extends WTListResourceBundle {

    @RBEntry("No data format is named \"{0}\".")
    public static final String UNKNOWN_FORMAT = "1";

    @RBEntry("Only an upload operation can be waited on.")
    public static final String NOT_UPLOAD_OPERATION = "3";

    @RBEntry("The content holder does not exist.")
    public static final String HOLDER_NOT_FOUND = "4";

    @RBEntry("The content operation does not exist.")
    public static final String OPERATION_NOT_FOUND = "5";

    @RBEntry("No content could be read from \"{0}\".")
    public static final String NO_CONTENT = "6";

    @RBEntry("No object was named in the request.")
    public static final String NO_OBJECT_IN_REQUEST = "7";

    @RBEntry("The content item has no data format name.")
    public static final String NO_FORMAT_NAME = "8";

    @RBEntry("The data format is still used by other objects and cannot be deleted.")
    public static final String FORMAT_IN_USE = "10";

    @RBEntry("The upload request holds no file.")
    public static final String NO_FILE_IN_REQUEST = "14";

    @RBEntry("You are not allowed to read the content of this object.")
    public static final String NO_READ_ACCESS = "19";

    @RBEntry("The content item does not exist.")
    public static final String ITEM_NOT_FOUND = "21";

    @RBEntry("The content operation did not finish in time.")
    public static final String OPERATION_TIMED_OUT = "29";

    @RBEntry("The content holder must be saved before content is added to it.")
    public static final String HOLDER_NOT_PERSISTENT = "41";

    @RBEntry("More than one content item was found where one was expected.")
    public static final String MORE_THAN_ONE_ITEM = "43";

    @RBEntry("Objects still refer to this content and it cannot be deleted.")
    public static final String CONTENT_STILL_REFERENCED = "44";

    @RBEntry("The object already has primary content.")
    public static final String PRIMARY_EXISTS = "45";

    @RBEntry("The content item belongs to no content holder.")
    public static final String ITEM_WITHOUT_HOLDER = "46";

    @RBEntry("The cached content has no stream.")
    public static final String NO_STREAM = "55";

    @RBEntry("Install the plug-in offline:")
    public static final String OFFLINE_INSTALL_PROMPT = "60";

    @RBEntry("The content is locked by another user.")
    public static final String CONTENT_LOCKED = "61";

    @RBEntry("Install the file browser:")
    public static final String BROWSER_INSTALL_PROMPT = "62";

    @RBEntry("A pop-up blocker stopped the window from opening. Allow pop-ups from {0} and try again.")
    public static final String POPUP_BLOCKED = "63";

    @RBEntry("You are not allowed to change the content of {0}.")
    public static final String NO_MODIFY_CONTENT_ACCESS = "64";

    @RBEntry("Content can only be reached through the method server.")
    public static final String ACCESS_OUTSIDE_METHOD_SERVER = "65";

    @RBEntry("The object can have only one primary content item.")
    public static final String ONE_PRIMARY_ONLY = "66";

    @RBEntry("The file is empty.")
    public static final String EMPTY_FILE = "67";

    @RBEntry("No vault folder could be found to store the content.")
    public static final String NO_FOLDER = "68";

    @RBEntry("The content items could not be locked because of a deadlock; try again.")
    public static final String LOCK_DEADLOCK = "70";

    @RBEntry("The content items could not be locked.")
    public static final String LOCK_FAILED = "71";

    @RBEntry("The chapter \"{0}\" was not found.")
    public static final String CHAPTER_NOT_FOUND = "74";
}
