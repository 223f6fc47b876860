package wt.occurrence;

import wt.fc.QueryKey;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class UsesOccurrenceForeignKey implements QueryKey {

    static final long serialVersionUID = 1;

    static final String USES_OCCURRENCE_IDENTIFIER = "usesOccurrenceIdentifier";

    private final String classname;
    private final long usesId;

    private UsesOccurrenceForeignKey(String classname, long usesId) {
        this.classname = classname;
        this.usesId = usesId;
    }

    public static UsesOccurrenceForeignKey newUsesOccurrenceForeignKey(Class usesOccurrenceClass, long usesId) {
        return new UsesOccurrenceForeignKey(usesOccurrenceClass.getName(), usesId);
    }

    public static UsesOccurrenceForeignKey newUsesOccurrenceForeignKey(String classname, long usesId) {
        return new UsesOccurrenceForeignKey(classname, usesId);
    }

    public long getUsesId() {
        return usesId;
    }

    public long getId() {
        return usesId;
    }

    public String getClassname() {
        return classname;
    }

    public void appendKeyCriteria(QuerySpec spec) throws WTException {
        if (spec.getConditionCount() > 0) {
            spec.appendAnd();
        }
        spec.appendWhere(new SearchCondition(spec.getClassAt(0), USES_OCCURRENCE_IDENTIFIER,
                SearchCondition.EQUAL, Long.valueOf(usesId)), new int[] {0});
    }

    public boolean equals(Object other) {
        if (!(other instanceof UsesOccurrenceForeignKey)) {
            return false;
        }
        UsesOccurrenceForeignKey key = (UsesOccurrenceForeignKey) other;
        return usesId == key.usesId && classname.equals(key.classname);
    }

    public int hashCode() {
        return (int) (usesId ^ (usesId >>> 32)) * 31 + classname.hashCode();
    }

    public String toString() {
        return classname + ":" + usesId;
    }
}
