package wt.epm.conflict;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMErrorTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "DEFAULT_ERROR_TYPE", "Default Error Type", "true" },
        { "ATTR_NOT_IN_SOFTTYPE", "Attr Not In Softtype", "false" },
        { "DUPLICATE_CADNAME_ERROR_ON_CS", "Duplicate Cadname Error On Cs", "false" },
        { "DUPLICATE_CADNAME_ERROR_ON_WS", "Duplicate Cadname Error On Ws", "false" },
        { "DUPLICATE_NUMBER_ERROR", "Duplicate Number Error", "false" },
        { "INCOMPATIBLE_FT_IN_WORKASPACE", "Incompatible Ft In Workaspace", "false" },
        { "INVALID_ATTR_VALUE", "Invalid Attr Value", "false" },
        { "REPLACE_DATA_MISMATCH", "Replace Data Mismatch", "false" },
        { "UNDOCHECKOUT_FAMILY_TABLE", "Undocheckout Family Table", "false" }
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
