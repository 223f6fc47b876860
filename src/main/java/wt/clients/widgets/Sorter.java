package wt.clients.widgets;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import wt.util.WTContext;

public class Sorter
{
    public static Vector sortVector(Vector elements)
    {
        Vector sorted = new Vector(elements);
        final Collator collator = Collator.getInstance(WTContext.getContext().getLocale());
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object first, Object second)
            {
                return collator.compare(String.valueOf(first), String.valueOf(second));
            }
        });
        return sorted;
    }
}
