package wt.epm.annotation;

import java.util.Collection;
import java.util.Map;

import wt.epm.structure.EPMMemberLink;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class EPMClientAnnotationHelper {

    public enum LinkCategory {
        ANNOTATED, ABORTED, IGNORED
    }

    public static boolean isEPMMemberLinkIdentifierTemporary(Integer identifier) {
        return identifier != null && identifier.intValue() <= -2001;
    }

    public static Map<LinkCategory, WTCollection> processAnnotationsByCategory(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotations)
            throws WTException {
        return new EPMAnnotationProcessor().processAnnotationsByCategory(annotations);
    }
}
