package wt.content;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class ContentConflictResolutionRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", "Cancel");
        return new Object[][] {
            { "CANCEL.display", new LocalizedValues(properties) },
            { "CANCEL.order", Integer.valueOf(1) },
            { "CANCEL.selectable", Boolean.TRUE },
            { "CANCEL.defaultValue", Boolean.TRUE } };
    }
}
