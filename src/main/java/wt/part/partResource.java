package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.part.partResource")
public final class partResource extends WTListResourceBundle {

    @RBEntry("Replacements for {0}")
    public static final String REPLACEMENTS_FOR_LABEL = "82";
}
