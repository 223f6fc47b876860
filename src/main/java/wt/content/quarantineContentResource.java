package wt.content;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.content.quarantineContentResource")
public final class quarantineContentResource extends WTListResourceBundle {

    @RBEntry("The content file does not exist in the vault.")
    public static final String REASON_FILE_DNE = "REASON_FILE_DNE";

    @RBEntry("The size of the content file differs from the size recorded for it.")
    public static final String REASON_FILE_SIZE_DIFF = "REASON_FILE_SIZE_DIFF";

    @RBEntry("The content is in quarantine and may not be downloaded.")
    public static final String QUARANTINED_CONTENT_MAYNOT_DOWNLOAD = "QUARANTINED_CONTENT_MAYNOT_DOWNLOAD";

    @RBEntry("Content has been placed in quarantine")
    public static final String NOTIFY_QUARANTINED_SUBJECT = "NOTIFY_QUARANTINED_SUBJECT";
}
