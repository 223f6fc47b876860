package wt.access;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class AccessPermissionTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "0", "Grant" },
        { "1", "Deny" },
        { "2", "Absolute Deny" }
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
