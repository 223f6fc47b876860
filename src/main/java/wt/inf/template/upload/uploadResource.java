package wt.inf.template.upload;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.template.upload.uploadResource")
public final class uploadResource extends WTListResourceBundle {

    @RBEntry("The template jar holds no template XML file")
    public static final String NO_TEMPLATE_IN_JAR = "50";

    @RBEntry("The template jar holds more than one template XML file")
    public static final String MORE_THAN_ONE_TEMPLATE_IN_JAR = "60";
}
