package wt.inf.sharing;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class SharingConflictTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", "Deleting objects shared to a project");
        return new Object[][] {
            { "PROJECT_SHARE_DELETE.display", new LocalizedValues(properties) },
            { "PROJECT_SHARE_DELETE.order", Integer.valueOf(1) },
            { "PROJECT_SHARE_DELETE.selectable", Boolean.TRUE },
            { "PROJECT_SHARE_DELETE.defaultValue", Boolean.TRUE } };
    }
}
