package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class OperationAllocationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.OperationAllocationTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected OperationAllocationType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (OperationAllocationType.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable t) {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    public static OperationAllocationType newOperationAllocationType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new OperationAllocationType();
    }

    public static OperationAllocationType toOperationAllocationType(String s) throws WTInvalidParameterException {
        return (OperationAllocationType) toEnumeratedType(s, _valueSet());
    }

    public static OperationAllocationType[] getOperationAllocationTypeSet() {
        OperationAllocationType states[] = new OperationAllocationType[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getOperationAllocationTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale loc) {
        EnumeratedType[] localeSet = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        } else {
            localeSet = (EnumeratedType[]) localeSets.get(loc);
        }
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(loc);
            } catch (Throwable e) {
                return _valueSet();
            }
            localeSets.put(loc, localeSet);
        }
        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale loc) throws Throwable {
        java.lang.reflect.Method factoryMethod = OperationAllocationType.class.getMethod("newOperationAllocationType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
