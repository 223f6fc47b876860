package wt.inf.template.ix;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.inf.template.ix.ixResource")
public final class ixResource extends WTListResourceBundle {

    @RBEntry("The template generator registry directory {0} does not exist")
    public static final String REGISTRY_DIRECTORY_MISSING = "10";

    @RBEntry("No template generator script is registered for context class {0} and script {1}")
    public static final String NO_SCRIPT_FOR_CLASS = "20";

    @RBEntry("A {0} template named {1} for locale {2} already exists")
    public static final String TEMPLATE_EXISTS = "30";
}
