package wt.occurrence;

import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class UsesOccurrenceReference implements WTReference {

    static final long serialVersionUID = 1;

    private UsesOccurrenceForeignKey key;
    private transient UsesOccurrence object;

    public UsesOccurrenceReference() {
    }

    public static UsesOccurrenceReference newUsesOccurrenceReference(UsesOccurrence occurrence) throws WTException {
        UsesOccurrenceReference ref = new UsesOccurrenceReference();
        ref.key = UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(occurrence.getClass(), occurrence.getUsesOccurrenceIdentifier());
        ref.object = occurrence;
        return ref;
    }

    public static UsesOccurrenceReference newUsesOccurrenceReference(UsesOccurrenceForeignKey key) throws WTException {
        UsesOccurrenceReference ref = new UsesOccurrenceReference();
        ref.key = key;
        return ref;
    }

    public QueryKey getKey() {
        return key;
    }

    public Class getReferencedClass() {
        try {
            return Class.forName(key.getClassname());
        } catch (ClassNotFoundException e) {
            throw new WTRuntimeException(e);
        }
    }

    public Persistable getObject() {
        if (object == null && key != null) {
            try {
                QuerySpec spec = new QuerySpec(getReferencedClass());
                key.appendKeyCriteria(spec);
                QueryResult result = PersistenceHelper.manager.find(spec);
                object = result.hasMoreElements() ? (UsesOccurrence) result.nextElement() : null;
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
        return object;
    }

    public boolean equals(Object other) {
        return other instanceof UsesOccurrenceReference && key != null && key.equals(((UsesOccurrenceReference) other).key);
    }

    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    public String toString() {
        return String.valueOf(key);
    }
}
