package wt.configuration;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class TraceCode extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.configuration.TraceCodeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected TraceCode() {
    }

    public static final TraceCode UNTRACED = toTraceCodeConstant("0");

    private static TraceCode toTraceCodeConstant(String value) {
        try {
            return toTraceCode(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (TraceCode.class) {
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

    public static TraceCode newTraceCode(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new TraceCode();
    }

    public static TraceCode toTraceCode(String s) throws WTInvalidParameterException {
        return (TraceCode) toEnumeratedType(s, _valueSet());
    }

    public static TraceCode getTraceCodeDefault() {
        return (TraceCode) defaultEnumeratedType(_valueSet());
    }

    public static TraceCode[] getTraceCodeSet() {
        TraceCode values[] = new TraceCode[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getTraceCodeSet();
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
        java.lang.reflect.Method factoryMethod = TraceCode.class.getMethod("newTraceCode", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
