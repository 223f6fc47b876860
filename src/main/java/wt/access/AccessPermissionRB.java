package wt.access;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class AccessPermissionRB extends ListResourceBundle {

    private static final String[][] PERMISSIONS = {
        { "-1", "Full Control (All)" },
        { "0", "Read" },
        { "1", "Modify" },
        { "2", "Create" },
        { "5", "Delete" },
        { "6", "Administrative" },
        { "7", "Revise" },
        { "8", "New View Version" },
        { "9", "Change Permissions" },
        { "10", "Download" },
        { "11", "Modify Content" },
        { "12", "Change Domain" },
        { "13", "Create By Move" },
        { "14", "Change Context" },
        { "15", "Set State" },
        { "16", "Modify Identity" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[PERMISSIONS.length * 3][];
        for (int i = 0; i < PERMISSIONS.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", PERMISSIONS[i][1]);
            contents[2 * i] = new Object[] { PERMISSIONS[i][0] + ".display", new LocalizedValues(properties) };
            contents[2 * i + 1] = new Object[] { PERMISSIONS[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[2 * PERMISSIONS.length + i] = new Object[] { PERMISSIONS[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
