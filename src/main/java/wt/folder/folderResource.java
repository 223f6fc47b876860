package wt.folder;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.folder.folderResource")
public final class folderResource extends WTListResourceBundle {

    @RBEntry("The name \"{0}\" is not valid: a folder name may not contain the folder separator \"/\"")
    public static final String PRIVATE_CONSTANT_2 = "2";

    @RBEntry("\"{0}\" ({1}) is not a member of any folder")
    public static final String PRIVATE_CONSTANT_5 = "5";

    @RBEntry("The description \"{0}\" is not valid")
    public static final String PRIVATE_CONSTANT_6 = "6";

    @RBEntry("\"{0}\" is not a persistent folder")
    public static final String PRIVATE_CONSTANT_7 = "7";

    @RBEntry("The folder name is not valid")
    public static final String PRIVATE_CONSTANT_8 = "8";

    @RBEntry("User or group \"{0}\" does not exist")
    public static final String PRIVATE_CONSTANT_9 = "9";

    @RBEntry("Administrative domain \"{0}\" does not exist")
    public static final String PRIVATE_CONSTANT_10 = "10";

    @RBEntry("Folder \"{0}\" does not exist")
    public static final String PRIVATE_CONSTANT_12 = "12";

    @RBEntry("\"{0}\" is not a path to a subfolder")
    public static final String PRIVATE_CONSTANT_13 = "13";

    @RBEntry("\"{0}\" is not a path to a folder entry")
    public static final String PRIVATE_CONSTANT_18 = "18";

    @RBEntry("No folder entry exists at \"{0}\"")
    public static final String PRIVATE_CONSTANT_19 = "19";

    @RBEntry("\"{0}\" ({1}) belongs to more than one folder")
    public static final String PRIVATE_CONSTANT_27 = "27";

    @RBEntry("{0} {1}: {2}")
    public static final String PRIVATE_CONSTANT_30 = "30";

    @RBEntry("Moving {0} objects")
    public static final String PRIVATE_CONSTANT_33 = "33";

    @RBEntry("Moved {0} objects")
    public static final String PRIVATE_CONSTANT_34 = "34";

    @RBEntry("{0} cannot be moved into itself")
    public static final String PRIVATE_CONSTANT_35 = "35";

    @RBEntry("The target of the shortcut, {0}, is not persistent")
    public static final String PRIVATE_CONSTANT_39 = "39";

    @RBEntry("Unable to get the location of the folder")
    public static final String PRIVATE_CONSTANT_40 = "40";

    @RBEntry("Unable to get the cabinet of the folder")
    public static final String PRIVATE_CONSTANT_41 = "41";

    @RBEntry("Unable to get the folder path")
    public static final String PRIVATE_CONSTANT_42 = "42";

    @RBEntry("{0} is a working copy and cannot be moved")
    public static final String PRIVATE_CONSTANT_44 = "44";

    @RBEntry("change the folder of")
    public static final String PRIVATE_CONSTANT_49 = "49";

    @RBEntry("A personal cabinet must belong to a user")
    public static final String PRIVATE_CONSTANT_50 = "50";

    @RBEntry("A personal cabinet must be owned by its user")
    public static final String PRIVATE_CONSTANT_51 = "51";

    @RBEntry("Domain {0} cannot be used for folder {1}")
    public static final String PRIVATE_CONSTANT_52 = "52";

    @RBEntry("{0} cannot be a folder member")
    public static final String PRIVATE_CONSTANT_57 = "57";

    @RBEntry("{0} is checked out and cannot be moved")
    public static final String PRIVATE_CONSTANT_58 = "58";

    @RBEntry("The objects cannot be moved")
    public static final String PRIVATE_CONSTANT_59 = "59";

    @RBEntry("{0} is already in the destination folder")
    public static final String PRIVATE_CONSTANT_60 = "60";

    @RBEntry("The folders {1} in {0} do not exist")
    public static final String PRIVATE_CONSTANT_62 = "62";

    @RBEntry("The folders {1} in {0} do not exist or cannot be read")
    public static final String PRIVATE_CONSTANT_63 = "63";

    @RBEntry("{0} is not persistent")
    public static final String PRIVATE_CONSTANT_64 = "64";

    @RBEntry("{0} can only be placed in a cabinet, not in {1}")
    public static final String PRIVATE_CONSTANT_65 = "65";

    @RBEntry("The reference is not a cabinet or subfolder reference")
    public static final String PRIVATE_CONSTANT_67 = "67";

    @RBEntry("delete")
    public static final String PRIVATE_CONSTANT_68 = "68";

    @RBEntry("The folder is not empty")
    public static final String PRIVATE_CONSTANT_69 = "69";

    @RBEntry("You are not authorized to")
    public static final String PRIVATE_CONSTANT_70 = "70";

    @RBEntry("The objects cannot be placed in their folders")
    public static final String PRIVATE_CONSTANT_71 = "71";
}
