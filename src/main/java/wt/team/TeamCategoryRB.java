package wt.team;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class TeamCategoryRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", "General");
        return new Object[][] {
            { "GENERAL.display", new LocalizedValues(properties) },
            { "GENERAL.order", Integer.valueOf(1) },
            { "GENERAL.selectable", Boolean.TRUE },
            { "GENERAL.defaultValue", Boolean.TRUE }
        };
    }
}
