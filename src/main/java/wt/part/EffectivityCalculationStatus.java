package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EffectivityCalculationStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.EffectivityCalculationStatusRB";

    public static final EffectivityCalculationStatus OK = toEffectivityCalculationStatus("OK");
    public static final EffectivityCalculationStatus NOT_CALC = toEffectivityCalculationStatus("NOT_CALC");

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EffectivityCalculationStatus() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EffectivityCalculationStatus.class) {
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

    public static EffectivityCalculationStatus newEffectivityCalculationStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new EffectivityCalculationStatus();
    }

    public static EffectivityCalculationStatus toEffectivityCalculationStatus(String s) throws WTInvalidParameterException {
        return (EffectivityCalculationStatus) toEnumeratedType(s, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        EnumeratedType[] values = new EffectivityCalculationStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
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
        java.lang.reflect.Method factoryMethod = EffectivityCalculationStatus.class.getMethod("newEffectivityCalculationStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
