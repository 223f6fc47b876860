package wt.ixb.publicforhandlers.imp;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class IgnorableElementsHolder {

    private static final String IGNORABLE_ELEMENTS_PROPERTY = "wt.ixb.import.ignorableElements";

    private static volatile Set<String> ignorableTags;

    public static boolean canIgnoreConflict(Object persist, IxbElement element, Importer importer) throws WTException {
        return canIgnoreConflict(persist, element, element == null ? null : IxbHndHelper.getContainerRefFromImporter(element, importer));
    }

    public static boolean canIgnoreConflict(Object persist, IxbElement element, WTContainerRef container) throws WTException {
        if (element == null) {
            return true;
        }
        return getIgnorableTags().contains(element.getTag());
    }

    private static Set<String> getIgnorableTags() throws WTException {
        Set<String> tags = ignorableTags;
        if (tags == null) {
            tags = new HashSet<String>();
            try {
                String value = WTProperties.getLocalProperties().getProperty(IGNORABLE_ELEMENTS_PROPERTY, "");
                for (String tag : value.split(",")) {
                    if (tag.trim().length() > 0) {
                        tags.add(tag.trim());
                    }
                }
            } catch (IOException e) {
                throw new WTException(e);
            }
            tags = Collections.unmodifiableSet(tags);
            ignorableTags = tags;
        }
        return tags;
    }
}
