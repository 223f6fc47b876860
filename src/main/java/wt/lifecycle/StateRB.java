package wt.lifecycle;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class StateRB extends ListResourceBundle {

    private static final String[][] VALUES = {
        { "INWORK", "In Work" },
        { "UNDERREVIEW", "Under Review" },
        { "RELEASED", "Released" },
        { "CANCELLED", "Canceled" },
        { "OPEN", "Open" },
        { "RESOLVED", "Resolved" },
        { "OBSOLETE", "Obsolete" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[VALUES.length * 3][];
        for (int i = 0; i < VALUES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", VALUES[i][1]);
            contents[2 * i] = new Object[] { VALUES[i][0] + ".display", new LocalizedValues(properties) };
            contents[2 * i + 1] = new Object[] { VALUES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[2 * VALUES.length + i] = new Object[] { VALUES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
