package wt.epm.util;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMResolutionTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "UNDO_CHECKOUT", "Undo Checkout", "true" },
        { "REMOVE_FROM_WORKSPACE_AND_DELETE", "Remove From Workspace And Delete", "false" },
        { "REMOVE_FROM_WORKSPACE_AND_REMOVE_SHARE", "Remove From Workspace And Remove Share", "false" },
        { "DELETE_NEW_OBJECT_IN_WORKSPACE", "Delete New Object In Workspace", "false" },
        { "SKIP_DOCUMENT_AND_CONTINUE", "Skip Document And Continue", "false" },
        { "CONTINUE_WITHOUT_UPDATING_PLACEMENT", "Continue Without Updating Placement", "false" },
        { "ALLOW_NONLATEST_ITERATION_CHECKOUT", "Allow Nonlatest Iteration Checkout", "false" },
        { "ADD_LATEST_COMPATIBLE_TO_WS", "Add Latest Compatible To Ws", "false" },
        { "WORKSPACE_SUBSTITUTE_EXISTING_OBJECT", "Workspace Substitute Existing Object", "false" },
        { "MERGE_INTO_NONCOMPATIBLE_FT", "Merge Into Noncompatible Ft", "false" },
        { "FIND_MODEL_FOR_DRAWING", "Find Model For Drawing", "false" },
        { "DO_NOT_ADD_TO_WS", "Do Not Add To Ws", "false" },
        { "DISCARD_WTPART_CHANGES", "Discard Wtpart Changes", "false" }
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
