package wt.ixb.util;

import java.util.Comparator;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.util.WTException;

public class ImportPriorityComparator implements Comparator<Object>
{
    public static class ImportPriority implements Comparable<ImportPriority>
    {
        private final int priority;
        private final int additionalPriority;

        public ImportPriority(IxbElement element) throws WTException
        {
            ElementImporter importer = getElementImporter(element.getTag());
            priority = importer.getImportPriority();
            additionalPriority = importer.getAdditionalImportPriority(element);
        }

        public int compareTo(ImportPriority other)
        {
            if (priority != other.priority)
                return Integer.compare(priority, other.priority);
            return Integer.compare(additionalPriority, other.additionalPriority);
        }

        public boolean equals(Object other)
        {
            return other instanceof ImportPriority && compareTo((ImportPriority) other) == 0;
        }

        public int hashCode()
        {
            return 31 * priority + additionalPriority;
        }
    }

    public static int getImportPriority(String tag) throws WTException
    {
        return getElementImporter(tag).getImportPriority();
    }

    private static ElementImporter getElementImporter(String tag) throws WTException
    {
        ElementImporter importer = new IxbHandlersManager().getElementImporter(tag, IxbHelper.STANDARD_DTD);
        if (importer == null)
            throw new WTException("No import handler for element " + tag);
        return importer;
    }

    public int compare(Object o1, Object o2)
    {
        return ((ImportPriority) o1).compareTo((ImportPriority) o2);
    }
}
