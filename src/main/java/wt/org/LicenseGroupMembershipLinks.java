package wt.org;

import java.sql.Timestamp;

import wt.queue.ScheduleQueue;
import wt.queue.WtQueue;
import wt.session.SessionHelper;
import wt.util.WTException;

public class LicenseGroupMembershipLinks {

    private static final String CLASSNAME = LicenseGroupMembershipLinks.class.getName();

    private static final String REFRESH_METHOD = "refreshLicenseGroups";

    private LicenseGroupMembershipLinks() {
    }

    public static void addQueueEntry(WtQueue queue) throws WTException {
        ((ScheduleQueue) queue).addEntry(SessionHelper.manager.getPrincipal(), REFRESH_METHOD, CLASSNAME, new Class[0],
                new Object[0], new Timestamp(System.currentTimeMillis()));
    }

    public static void refreshLicenseGroups() throws WTException {
        LicenseGroupHelper.setupLicenseGroupCache();
    }
}
