package wt.build;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.build.buildResource")
public final class buildResource extends WTListResourceBundle {
   @RBEntry("The value of argument \"{0}\" cannot be null")
   public static final String NULL_ARGUMENT = "0";

   @RBEntry("Nothing was built. This object cannot be built: \"{0}\".")
   public static final String NOTHING_TO_BUILD = "1";

   @RBEntry("Uniqueness violation: the links built for \"{0}\" must have a unique source identification. Contact your system administrator.")
   public static final String SOURCE_IDENTIFICATION_MUST_BE_UNIQUE = "2";

   @RBEntry("An identifier must be given for the link")
   public static final String MUST_PROVIDE_IDENTIFIER = "3";

   @RBEntry("Argument \"buildRule\" is not valid: \"{0}\" is not of type \"{1}\"")
   public static final String TFS_DELEGATE_INVALID_CLASS = "4";

   @RBEntry("The link cannot be updated or deleted because EPM build owns it.")
   public static final String BUILDABLE_LINK_INVALID_ACTION = "5";

   @RBEntry("Object \"{0}\" is not a valid source object for link \"{1}\"")
   public static final String INVALID_SOURCE_CLASS = "6";

   @RBEntry("Cannot build: you do not have sufficient permission")
   public static final String ACCESS_FAILURE = "7";

   @RBEntry("An iteration that is not the latest cannot be built")
   public static final String NON_LATEST_ITERATION = "8";

   @RBEntry("No TargetsForSourcesDelegate is implemented for \"{0}\". Contact your system administrator.")
   public static final String TFS_DELEGATE_NOT_IMPLEMENTED = "9";

   @RBEntry("The \"{0}\" argument is a \"{1}\" object, not the expected \"{2}\"")
   public static final String INVALID_DELEGATE_ARGUMENT_TYPE = "10";

   @RBEntry("\"{0}\" has rules associated with it. It cannot be deleted")
   public static final String CAN_NOT_DELETE = "11";

   @RBEntry("The target is in a baseline: it cannot be built locally")
   public static final String BASELINEABLE_CAN_NOT_BE_BUILT_LOCALLY = "12";

   @RBEntry("The target is not in your personal cabinet: it cannot be built locally")
   public static final String CABINETBASED_CAN_NOT_BE_BUILT_LOCALLY = "13";

   @RBEntry("You have not locked the target: it cannot be built locally")
   public static final String LOCKABLE_CAN_NOT_BE_BUILT_LOCALLY = "14";

   @RBEntry("You do not own the target: it cannot be built locally")
   public static final String OWNABLE_CAN_NOT_BE_BUILT_LOCALLY = "15";

   @RBEntry("Cannot build \"{0}\": it is in the personal cabinet of another user")
   public static final String CAN_NOT_BUILD_CABINET_BASED = "16";

   @RBEntry("Cannot build \"{0}\": someone else has locked it")
   public static final String CAN_NOT_BUILD_LOCKABLE = "17";

   @RBEntry("Cannot build \"{0}\": someone else owns it")
   public static final String CAN_NOT_BUILD_OWNABLE = "18";

   @RBEntry("Cannot build \"{0}\": it is a checked-out copy. Only checked-in or working versions can be built")
   public static final String CAN_NOT_BUILD_WORKABLE = "19";

   @RBEntry("BuildHistory associations are managed entirely by the build and cannot be created, updated or deleted by hand")
   public static final String CAN_NOT_CHANGE_HISTORY = "20";

   @RBEntry("Cannot build \"{0}\": it has \"{1}\" links to \"{2}\"; a build cannot include more than one link")
   public static final String TOO_MANY_LINKS_TO_SUBSUME = "21";

   @RBEntry("The name cannot be changed nor the reference designator deleted because it belongs to an EPM build")
   public static final String BUILDABLE_OCCURRENCE_INVALID_ACTION = "23";

   @RBEntry("Cannot build \"{0}\": it is checked out to a project. \"{0}\" has a build rule with \"{1}\"")
   public static final String CANNOT_BUILD_WORKABLE_CHECKEDOUT_TO_SANDBOX = "24";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" because \"{0}\" already has a build rule.")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK = "25";

   @RBEntry("Cannot build \"{0}\": someone else owns it. \"{0}\" has a build rule with \"{1}\"")
   public static final String CAN_NOT_BUILD_OWNABLE_TARGET = "26";

   @RBEntry("Cannot build \"{0}\": it is a checked-out copy. Only checked-in or working versions can be built. \"{0}\" has a build rule with \"{1}\"")
   public static final String CAN_NOT_BUILD_WORKABLE_TARGET = "27";

   @RBEntry("A BuildSourceMaster must be an IBAHolder.")
   public static final String BUILD_SOURCE_MASTER_MUST_BE_IBAHOLDER = "28";

   @RBEntry("A BuildSourceMaster must be a Master.")
   public static final String BUILD_SOURCE_MASTER_MUST_BE_MASTER = "29";

   @RBEntry("A BuildTargetMaster must be an IBAHolder.")
   public static final String BUILD_TARGET_MASTER_MUST_BE_IBAHOLDER = "30";

   @RBEntry("A BuildTargetMaster must be a Master.")
   public static final String BUILD_TARGET_MASTER_MUST_BE_MASTER = "31";

   @RBEntry("No BuildRule was found for the given BuildSourceMasters.")
   public static final String NO_BUILD_RULE_FOR_BUILDSOURCEMASTER = "32";

   @RBEntry("No BuildRule was found for the given BuildTargetMasters.")
   public static final String NO_BUILD_RULE_FOR_BUILDTARGETMASTER = "33";

   @RBEntry("Cannot build \"{0}\" because they are checked out. Only checked-in versions can be built.")
   public static final String CAN_NOT_BUILD_CHECKED_OUT_COPY = "34";

   @RBEntry("Cannot build \"{0}\" because they are in a personal folder. Only objects in shared cabinets can be built.")
   public static final String CAN_NOT_BUILD_IN_PERSONAL_FOLDER = "35";

   @RBEntry("Cannot build \"{0}\" because they have already been built. An object can be built only once.")
   public static final String CAN_NOT_BUILD_ALREADY_BUILT = "36";

   @RBEntry("The use of \"{0}\" in \"{1}\" cannot be deleted or changed. The change must be made in the associated CAD document.")
   public static final String CANNOT_CHANGE_BUILDABLE_LINK = "37";

   @RBEntry("\"{0}\" in \"{1}\" cannot be deleted or changed. The change must be made in the associated CAD document.")
   public static final String CANNOT_CHANGE_BUILDABLE_OCCURRENCE = "38";

   @RBEntry("Cannot create a build rule for \"{0}\" because \"{0}\" already has a build rule.")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_NOPERMISSION = "39";

   @RBEntry("Cannot check in unless the modified part/document \"{0}\" is checked in first to update the association.")
   public static final String CANNOT_CHECKIN_WITHOUT_ASSOCIATED_PART_DOC = "40";

   @RBEntry("Cannot undo the checkout unless all associations of part/document \"{0}\" are updated.")
   public static final String CANNOT_UNDOCHECKOUT_WITHOUT_ASSOCIATED_PART_DOC = "41";

   @RBEntry("\"{0}\": the operation cannot be completed because it cannot be associated for build with a part you have no access to. You must get access to the part or remove it from the database.")
   public static final String CANNOT_BUILD_DONOT_HAVE_ACCESS_TO_PART = "42";

   @RBEntry("A history cannot be created for the checked-out/new source \"{0}\".")
   public static final String CANNOT_CREATE_HISTORY_FOR_CHECKED_OUT_SOURCE = "43";

   @RBEntry("The related parts of these CAD documents cannot be built because the documents are not verified or not regenerated in the CAD tool: \"{0}\".")
   public static final String UNVERIFIED_SOURCES = "44";

   @RBEntry("These parts were not built because their related CAD documents are not verified or not regenerated in the CAD tool: \"{0}\".")
   public static final String UNVERIFIED_SOURCES_FOR_TARGETS = "45";

   @RBEntry("You do not own the target \"{0}\": it cannot be built locally")
   public static final String OWNABLE_WITH_ACCESS_CAN_NOT_BE_BUILT_LOCALLY = "46";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" for \"{2}\" because \"{3}\" already has a build rule.")
   public static final String CANNOT_CREATE_LINK_FOR_MODELITEM_IF_EXISTING_LINK = "47";

   @RBEntry("Child document \"{0}\" has more than one image association with part \"{1}\"")
   public static final String MULTIPLE_IMAGE_ASSOC_FOR_CHILD_DOC = "48";

   @RBEntry("For model item \"{1}\", child document \"{0}\" has more than one image association with part \"{2}\"")
   public static final String MULTIPLE_IMAGE_ASSOC_FOR_MODEL_ITEM = "49";

   @RBEntry("Cannot build. There is more than one association of a child document/model item.")
   public static final String MULTIPLE_IMAGE_ASSOC_CHILDS = "50";

   @RBEntry("The assigned choices cannot be built onto the part usage link. The CAD document structure uses the child \"{0}\" more than once, with different option choices assigned to each.")
   public static final String INVALID_CHOICES_ON_MEMBER_LINK = "51";

   @RBEntry("\"{0}\" is a locally modified object and cannot be built. Only checked-in versions can be built.")
   public static final String CAN_NOT_BUILD_PRIVATE_CHECKED_OUT_COPY = "52";

   @RBEntry("A history cannot be created for the locally modified source \"{0}\".")
   public static final String CANNOT_CREATE_HISTORY_FOR_PRIVATE_CHECKED_OUT_SOURCE = "53";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" because \"{0}\" already has a build rule to \"{2}\".")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_DOC = "54";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" for \"{2}\" because \"{0}\" already has a build rule to \"{3}\".")
   public static final String CANNOT_CREATE_LINK_FOR_MODELITEM_IF_EXISTING_LINK_DOC = "55";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" because \"{0}\" already has a build rule to \"{2}\" for \"{3}\".")
   public static final String CANNOT_CREATE_LINK_FOR_DOC_IF_EXISTING_LINK_MI = "56";

   @RBEntry("Cannot create a build rule between \"{0}\" and \"{1}\" for \"{2}\" because \"{0}\" already has a build rule to \"{3}\" for \"{4}\".")
   public static final String CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_MI = "57";

   @RBEntry("The related parts and CAD documents are not in the same context and cannot be built: \"{0}\".")
   public static final String SOURCE_TARGET_IN_DIFFERENT_SOLUTION = "58";

   @RBEntry("These objects were not built because no build association was found: \"{0}\".")
   public static final String NO_ASSOCIATION = "59";

   @RBEntry("These parts have an image association with their related CAD document and were not built: \"{0}\".")
   public static final String IMAGES_NOT_BUILT = "60";

   @RBEntry("These parts are already built and were not built again: \"{0}\".")
   public static final String ALREADY_BUILT_NOT_BUILT = "61";
}
