package wt.calendar;

import java.io.IOException;

import wt.util.WTProperties;

public class WTCalendar {

    public static boolean VERBOSE = false;

    static {
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.calendar.verbose", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
