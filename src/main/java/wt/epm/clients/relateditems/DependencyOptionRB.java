package wt.epm.clients.relateditems;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class DependencyOptionRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "NONE", "None", "false" },
        { "REQUIRED", "Required", "true" },
        { "ALL", "All", "false" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[TYPES.length * 4][];
        for (int i = 0; i < TYPES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", TYPES[i][1]);
            contents[3 * i] = new Object[] { TYPES[i][0] + ".display", new LocalizedValues(properties) };
            contents[3 * i + 1] = new Object[] { TYPES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[3 * i + 2] = new Object[] { TYPES[i][0] + ".defaultValue", Boolean.valueOf(TYPES[i][2]) };
            contents[3 * TYPES.length + i] = new Object[] { TYPES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
