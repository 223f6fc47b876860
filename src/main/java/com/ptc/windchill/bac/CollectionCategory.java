package com.ptc.windchill.bac;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class CollectionCategory extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "com.ptc.windchill.bac.CollectionCategoryRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected CollectionCategory() {
    }

    public static final CollectionCategory PROFILE = toCollectionCategoryConstant("Profile");
    public static final CollectionCategory POLICY_ACCESS_CONTROL_RULE = toCollectionCategoryConstant("AccessControlRules");
    public static final CollectionCategory ALL = toCollectionCategoryConstant("All");

    private static CollectionCategory toCollectionCategoryConstant(String value) {
        try {
            return toCollectionCategory(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (CollectionCategory.class) {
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

    public static CollectionCategory newCollectionCategory(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new CollectionCategory();
    }

    public static CollectionCategory toCollectionCategory(String s) throws WTInvalidParameterException {
        return (CollectionCategory) toEnumeratedType(s, _valueSet());
    }

    public static CollectionCategory getCollectionCategoryDefault() {
        return (CollectionCategory) defaultEnumeratedType(_valueSet());
    }

    public static CollectionCategory[] getCollectionCategorySet() {
        CollectionCategory values[] = new CollectionCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getCollectionCategorySet();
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
        java.lang.reflect.Method factoryMethod = CollectionCategory.class.getMethod("newCollectionCategory", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
