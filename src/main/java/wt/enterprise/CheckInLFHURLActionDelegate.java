package wt.enterprise;

import wt.content.FormatContentHolder;

public class CheckInLFHURLActionDelegate {

    public static String getCheckInAction(FormatContentHolder document) {
        return "CheckInDocument";
    }
}
