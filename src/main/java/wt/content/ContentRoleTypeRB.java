package wt.content;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class ContentRoleTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "PRIMARY", "Primary", "false" },
        { "SECONDARY", "Secondary", "true" },
        { "THUMBNAIL", "Thumbnail", "false" },
        { "THUMBNAIL_SMALL", "Thumbnail Small", "false" },
        { "THUMBNAIL3D", "Thumbnail 3D", "false" },
        { "REGULAR", "Regular", "false" },
        { "BUSINESS_JAR", "Business Jar", "false" },
        { "PRODUCT_VIEW_ED", "Product View ED", "false" },
        { "PRODUCT_VIEW_EDM", "Product View EDM", "false" },
        { "PRODUCT_VIEW_EDP", "Product View EDP", "false" }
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
