package wt.epm.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.epm.util.EPMResource")
public final class EPMResource extends WTListResourceBundle
{
    @RBEntry("Annotation \"{0}\" cannot be applied to {1}: its source or target interface could not be found.")
    public static final String ANNOTATION_INTERFACE_NOT_FOUND = "220";

    @RBEntry("The following objects have no structure annotations: {0}")
    public static final String OBJECTS_WITHOUT_ANNOTATIONS = "221";

    @RBEntry("Annotation \"{0}\" cannot be added to {1} because it is already stored; change its annotation instead.")
    public static final String ANNOTATABLE_ALREADY_PERSISTED = "222";

    @RBEntry("The structure annotations could not be created.")
    public static final String CREATE_ANNOTATIONS_FAILED = "268";

    @RBEntry("Two definition rules have the same order.")
    public static final String DUPLICATE_RULE_ORDER = "280";

    @RBEntry("Annotation \"{0}\" is not supported.")
    public static final String ANNOTATION_NOT_SUPPORTED = "301";

    @RBEntry("Annotation \"{0}\" cannot be applied to a stored link that is neither annotated nor suppressed.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_PERSISTENT_LINK = "302";

    @RBEntry("Annotation \"{0}\" cannot be applied to a link that is not stored.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_NEW_LINK = "303";

    @RBEntry("Annotation \"{0}\" cannot be applied to a suppressed link.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_SUPPRESSED_LINK = "304";

    @RBEntry("Annotation \"{0}\" cannot be applied to a link that is not annotated.")
    public static final String ANNOTATION_NOT_ALLOWED_ON_UNANNOTATED_LINK = "312";

    @RBEntry("The annotation to change is not an annotation of {0}.")
    public static final String ANNOTATION_NOT_ON_ANNOTATABLE = "315";

    @RBEntry("The annotation of {0} can only be changed to an add annotation.")
    public static final String ANNOTATION_CHANGE_NOT_ALLOWED = "316";

    @RBEntry("The structure annotations could not be changed.")
    public static final String CHANGE_ANNOTATIONS_FAILED = "317";

    @RBEntry("A result rule cannot refer to a component that has not been saved.")
    public static final String RULE_ON_TEMPORARY_COMPONENT = "320";

    @RBEntry("A link that is already annotated cannot be annotated again.")
    public static final String LINK_ALREADY_ANNOTATED = "355";

    @RBEntry("The path {0} of {1} could not be found in the source assembly.")
    public static final String SOURCE_PATH_NOT_FOUND = "356";

    @RBEntry("A definition rule has no representation.")
    public static final String RULE_WITHOUT_REPRESENTATION = "366";
}
