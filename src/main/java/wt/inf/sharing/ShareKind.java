package wt.inf.sharing;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ShareKind extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.inf.sharing.ShareKindRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ShareKind() {
    }

    public static final ShareKind OBJECT = toShareKindConstant("OBJECT");
    public static final ShareKind VERSION = toShareKindConstant("VERSION");
    public static final ShareKind REVISION = toShareKindConstant("REVISION");
    public static final ShareKind STATE = toShareKindConstant("STATE");

    private static ShareKind toShareKindConstant(String value) {
        try {
            return toShareKind(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ShareKind.class) {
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

    public static ShareKind newShareKind(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ShareKind();
    }

    public static ShareKind toShareKind(String s) throws WTInvalidParameterException {
        return (ShareKind) toEnumeratedType(s, _valueSet());
    }

    public static ShareKind[] getShareKindSet() {
        ShareKind states[] = new ShareKind[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getShareKindSet();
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
        java.lang.reflect.Method factoryMethod = ShareKind.class.getMethod("newShareKind", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
