package wt.viewmarkup;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class MarkUpTypeRB extends ListResourceBundle {

    private static final String[][] VALUES = {
        { "CLASH", "Clash" },
        { "CLASH_REPORT", "Clash Report" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[VALUES.length * 3 + 1][];
        for (int i = 0; i < VALUES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", VALUES[i][1]);
            contents[2 * i] = new Object[] { VALUES[i][0] + ".display", new LocalizedValues(properties) };
            contents[2 * i + 1] = new Object[] { VALUES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[2 * VALUES.length + i] = new Object[] { VALUES[i][0] + ".selectable", Boolean.TRUE };
        }
        contents[VALUES.length * 3] = new Object[] { VALUES[0][0] + ".defaultValue", Boolean.TRUE };
        return contents;
    }
}
