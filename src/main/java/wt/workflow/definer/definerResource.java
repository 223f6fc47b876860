package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.workflow.definer.definerResource")
public final class definerResource extends WTListResourceBundle {

   @RBEntry("Save a copy of the process template ")
   public static final String SAVE_COPY_OF = "12";
}
