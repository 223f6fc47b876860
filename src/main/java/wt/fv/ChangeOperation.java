package wt.fv;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ChangeOperation extends EnumeratedType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.fv.ChangeOperationRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected ChangeOperation() {
    }

    public static ChangeOperation newChangeOperation(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ChangeOperation();
    }

    public static ChangeOperation toChangeOperation(String stringValue) throws WTInvalidParameterException {
        return (ChangeOperation) toEnumeratedType(stringValue, valueSet);
    }

    public static ChangeOperation[] getChangeOperationSet() {
        ChangeOperation[] set = new ChangeOperation[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getChangeOperationSet();
    }

    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] set = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[]) localeSets.get(locale);
        if (set == null) {
            try {
                set = initializeLocaleSet(locale);
            } catch (Throwable t) {
                set = null;
            }
            if (set != null)
                localeSets.put(locale, set);
        }
        return set;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(ChangeOperation.class.getMethod("newChangeOperation", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final ChangeOperation CREATE;
    public static final ChangeOperation MODIFY;
    public static final ChangeOperation DELETE;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        CREATE = toChangeOperation("CREATE");
        MODIFY = toChangeOperation("MODIFY");
        DELETE = toChangeOperation("DELETE");
    }
}
