package wt.epm.upload;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMUploadConflictTypeRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            { "IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL.display", display("The image has a representation rule with another version of its original") },
            { "IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL.order", Integer.valueOf(1) },
            { "IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL.selectable", Boolean.TRUE },
            { "UPLOAD_DOCUMENT_NAME_DUPLICATION.display", display("A document of the same CAD name exists") },
            { "UPLOAD_DOCUMENT_NAME_DUPLICATION.order", Integer.valueOf(2) },
            { "UPLOAD_DOCUMENT_NAME_DUPLICATION.selectable", Boolean.TRUE },
            { "DOC_MISSING_CHOICES.display", display("Choices of the document are missing") },
            { "DOC_MISSING_CHOICES.order", Integer.valueOf(3) },
            { "DOC_MISSING_CHOICES.selectable", Boolean.TRUE },
            { "LINK_MISSING_CHOICES.display", display("Choices of the dependency are missing") },
            { "LINK_MISSING_CHOICES.order", Integer.valueOf(4) },
            { "LINK_MISSING_CHOICES.selectable", Boolean.TRUE },
            { "DOC_AMBIGUOUS_CHOICES.display", display("Choices of the document are ambiguous") },
            { "DOC_AMBIGUOUS_CHOICES.order", Integer.valueOf(5) },
            { "DOC_AMBIGUOUS_CHOICES.selectable", Boolean.TRUE },
            { "LINK_AMBIGUOUS_CHOICES.display", display("Choices of the dependency are ambiguous") },
            { "LINK_AMBIGUOUS_CHOICES.order", Integer.valueOf(6) },
            { "LINK_AMBIGUOUS_CHOICES.selectable", Boolean.TRUE },
            { "DEF_RULES_ALREADY_EXIST.display", display("Definition rules already exist") },
            { "DEF_RULES_ALREADY_EXIST.order", Integer.valueOf(7) },
            { "DEF_RULES_ALREADY_EXIST.selectable", Boolean.TRUE } };
    }

    private static LocalizedValues display(String text) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("display", text);
        return new LocalizedValues(properties);
    }
}
