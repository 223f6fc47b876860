package wt.inf.sharing;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class SharingResolutionTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", "Allow deleting objects shared to a project");
        return new Object[][] {
            { "ALLOW_PROJECT_SHARE_DELETE.display", new LocalizedValues(properties) },
            { "ALLOW_PROJECT_SHARE_DELETE.order", Integer.valueOf(1) },
            { "ALLOW_PROJECT_SHARE_DELETE.selectable", Boolean.TRUE },
            { "ALLOW_PROJECT_SHARE_DELETE.defaultValue", Boolean.TRUE } };
    }
}
