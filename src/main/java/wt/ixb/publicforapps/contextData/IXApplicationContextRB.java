package wt.ixb.publicforapps.contextData;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class IXApplicationContextRB extends ListResourceBundle {

    private static final String[][] CONTEXTS = {
        { "IMPORT_EXPORT_MANAGEMENT", "Import Export Management", "true" },
        { "SPREADSHEET_IMPORT_EXPORT", "Spreadsheet Import Export", "false" },
        { "PACKAGE", "Package", "false" },
        { "BAC", "Business Administrative Change", "false" },
        { "GATEWAY_TO_FORAN", "Gateway to FORAN", "false" },
        { "PDM_CONTEXT_REPLICATION", "PDM Context Replication", "false" },
        { "PRODUCT_DESIGN_DATA_REPLICATION", "Product Design Data Replication", "false" },
        { "ARCHIVE", "Archive", "false" },
        { "SYNCHRONIZED", "Synchronized", "false" },
        { "INDEPENDENT_SYSTEM", "Independent System", "false" },
        { "SELECTIVEMODE", "Selective Mode", "false" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[CONTEXTS.length * 4][];
        for (int i = 0; i < CONTEXTS.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", CONTEXTS[i][1]);
            contents[3 * i] = new Object[] { CONTEXTS[i][0] + ".display", new LocalizedValues(properties) };
            contents[3 * i + 1] = new Object[] { CONTEXTS[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[3 * i + 2] = new Object[] { CONTEXTS[i][0] + ".defaultValue", Boolean.valueOf(CONTEXTS[i][2]) };
            contents[3 * CONTEXTS.length + i] = new Object[] { CONTEXTS[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
