package wt.ixb.conflictFramework.conflictResolution;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class IXBConflictResolutionRB extends ListResourceBundle {

    private static final String[][] VALUES = {
        { "DEFAULT_IXB_RESOLUTION", "Default ixb resolution", "true" },
        { "SKIP_OBJECT_IMPORT", "Skip object import", "false" },
        { "IMPORT_ONLY_METADATA", "Import only metadata", "false" },
        { "IMPORT_ONLY_CONTENT", "Import only content", "false" },
        { "IMPORT_METADTA_AND_CONTENT", "Import metadta and content", "false" },
        { "CURRENT_CONTEXT_ORG", "Current context org", "false" },
        { "DEFAULT_VALUE_ORG", "Default value org", "false" },
        { "SKIP_BUSINESS_FIELD", "Skip business field", "false" },
        { "CREATE_BUSINESS_FIELD_OR_FAIL_IMPORT", "Create business field or fail import", "false" },
        { "CREATE_BUSINESS_FIELD_OR_SKIP_IT", "Create business field or skip it", "false" },
        { "ABORT_TRANSLATABLE_IMPORT", "Abort translatable import", "false" },
        { "DEFAULT_VALUE_LC", "Default value lc", "false" },
        { "OIR_LC", "Oir lc", "false" },
        { "FROM_PREVIOUS_ITERATION_LC", "From previous iteration lc", "false" },
        { "FROM_PREVIOUS_ITERATION_OR_OIR_LC", "From previous iteration or oir lc", "false" },
        { "DEFAULT_VALUE_FOLDER", "Default value folder", "false" },
        { "OIR_FOLDER", "Oir folder", "false" },
        { "FROM_PREVIOUS_ITERATION_FOLDER", "From previous iteration folder", "false" },
        { "POSITION_BASED_VERSION", "Position based version", "false" },
        { "OIR_VERSION", "Oir version", "false" },
        { "FROM_PREVIOUS_ITERATION_OR_OIR_NUMBER", "From previous iteration or oir number", "false" },
        { "SET_CURRENT_USER", "Set current user", "false" },
        { "CHANGE_OBJECT_OWNERSHIP", "Change object ownership", "false" },
        { "CREATE_AXLCONTEXT", "Create axlcontext", "false" },
        { "CREATE_REPLICATED_USER", "Create replicated user", "false" },
        { "CHANGE_OBJECT_ATTRIBUTE", "Change object attribute", "false" },
        { "CLEAR_ATTRIBUTE", "Clear attribute", "false" },
        { "SKIP_ATTRIBUTE_IMPORT", "Skip attribute import", "false" },
        { "FAIL_TO_IMPORT", "Fail to import", "false" },
        { "RETRY_IMPORT", "Retry import", "false" },
        { "USE_DEFAULT_ORGANIZATION", "Use default organization", "false" },
        { "OVERWRITE", "Overwrite", "false" },
        { "IMPORT_TRANSLATABLE_OBJECT", "Import translatable object", "false" },
        { "IMPORT_TD_ENTRY", "Import td entry", "false" },
        { "ABORT_TD_ENTRY", "Abort td entry", "false" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[VALUES.length * 4][];
        for (int i = 0; i < VALUES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", VALUES[i][1]);
            contents[3 * i] = new Object[] { VALUES[i][0] + ".display", new LocalizedValues(properties) };
            contents[3 * i + 1] = new Object[] { VALUES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[3 * i + 2] = new Object[] { VALUES[i][0] + ".defaultValue", Boolean.valueOf(VALUES[i][2]) };
            contents[3 * VALUES.length + i] = new Object[] { VALUES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
