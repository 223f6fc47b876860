package wt.epm.util;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMConflictTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "OBJECT_IN_WORKSPACE", "Object In Workspace", "true" },
        { "CHECKED_OUT_OBJECT_IN_WORKSPACE", "Checked Out Object In Workspace", "false" },
        { "NEW_OBJECT_IN_WORKSPACE", "New Object In Workspace", "false" },
        { "SHARED_OBJECT_IN_PROJECT_WORKSPACE", "Shared Object In Project Workspace", "false" },
        { "NONLATEST_ITERATION_CHECKOUT", "Nonlatest Iteration Checkout", "false" },
        { "MORE_THAN_ONE_COMPATIBLE_FT", "More Than One Compatible Ft", "false" },
        { "WORKASPACE_ADD_EXISTING_OBJECT", "Workaspace Add Existing Object", "false" },
        { "NONCOMPATIBLE_FT_IN_WORKASPACE", "Noncompatible Ft In Workaspace", "false" },
        { "CHECKIN_DRAWING_WITHOUT_MODEL", "Checkin Drawing Without Model", "false" },
        { "UNCHECKOUT_FT_INCOMPATIBILITY", "Uncheckout Ft Incompatibility", "false" },
        { "RESTORE_FRAME_WITH_WTPART", "Restore Frame With Wtpart", "false" },
        { "NO_IMAGE_FOR_CAD_AUTHORED_DOC_FOUND", "No Image For Cad Authored Doc Found", "false" },
        { "UNABLE_TO_UPDATE_PLACEMENT", "Unable To Update Placement", "false" }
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
