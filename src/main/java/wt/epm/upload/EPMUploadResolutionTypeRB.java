package wt.epm.upload;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMUploadResolutionTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            { "UPDATE_IMAGE_TO_NEW_VERSION.display", display("Update the image to the new version") },
            { "UPDATE_IMAGE_TO_NEW_VERSION.order", Integer.valueOf(1) },
            { "UPDATE_IMAGE_TO_NEW_VERSION.selectable", Boolean.TRUE },
            { "OVERRIDE_DOCUMENT_IN_WORKSPACE.display", display("Override the document in the workspace") },
            { "OVERRIDE_DOCUMENT_IN_WORKSPACE.order", Integer.valueOf(2) },
            { "OVERRIDE_DOCUMENT_IN_WORKSPACE.selectable", Boolean.TRUE },
            { "REMOVE_MISSING_CHOICES.display", display("Remove the missing choices") },
            { "REMOVE_MISSING_CHOICES.order", Integer.valueOf(3) },
            { "REMOVE_MISSING_CHOICES.selectable", Boolean.TRUE },
            { "REMOVE_AMBIGUOUS_CHOICES.display", display("Remove the ambiguous choices") },
            { "REMOVE_AMBIGUOUS_CHOICES.order", Integer.valueOf(4) },
            { "REMOVE_AMBIGUOUS_CHOICES.selectable", Boolean.TRUE },
            { "OVERWRITE_DEFINITION_RULES.display", display("Overwrite the definition rules") },
            { "OVERWRITE_DEFINITION_RULES.order", Integer.valueOf(5) },
            { "OVERWRITE_DEFINITION_RULES.selectable", Boolean.TRUE },
            { "DO_NOT_OVERWRITE_DEFINITION_RULES.display", display("Keep the definition rules") },
            { "DO_NOT_OVERWRITE_DEFINITION_RULES.order", Integer.valueOf(6) },
            { "DO_NOT_OVERWRITE_DEFINITION_RULES.selectable", Boolean.TRUE } };
    }

    private static LocalizedValues display(String text) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", text);
        return new LocalizedValues(properties);
    }
}
