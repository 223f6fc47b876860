package wt.access;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class AdHocAccessKeyRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "WNC_ACCESS_CONTROL", "Access Control" },
        { "WNC_CONTAINER", "Context" },
        { "WNC_LIFECYCLE", "Life Cycle" },
        { "WNC_MEETING", "Meeting" },
        { "WNC_NOTIFY", "Notification" },
        { "WNC_SESSION_ITERATION", "Session Iteration" },
        { "WNC_SHARING", "Sharing" },
        { "WNC_TEAM", "Team" },
        { "WNC_WORK_ITEM", "Work Item" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[TYPES.length * 3][];
        for (int i = 0; i < TYPES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", TYPES[i][1]);
            contents[2 * i] = new Object[] { TYPES[i][0] + ".display", new LocalizedValues(properties) };
            contents[2 * i + 1] = new Object[] { TYPES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[2 * TYPES.length + i] = new Object[] { TYPES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
