package wt.configurablelink;

import wt.doc.WTDocument;
import wt.part.WTPart;

final class ConfigurableLinkSupportedTypes {

    private static final Class[] REQUIRED_TYPES = { WTPart.class, WTDocument.class };

    private ConfigurableLinkSupportedTypes() {
    }

    static String getRequiredConfigurableLinkTypesString() {
        StringBuilder sb = new StringBuilder();
        for (Class type : REQUIRED_TYPES) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(type.getName());
        }
        return sb.toString();
    }
}
