package wt.content;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class ContentConflictTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", "No download permission");
        return new Object[][] {
            { "NO_DOWNLOAD_PERMISSION.display", new LocalizedValues(properties) },
            { "NO_DOWNLOAD_PERMISSION.order", Integer.valueOf(1) },
            { "NO_DOWNLOAD_PERMISSION.selectable", Boolean.TRUE },
            { "NO_DOWNLOAD_PERMISSION.defaultValue", Boolean.TRUE } };
    }
}
