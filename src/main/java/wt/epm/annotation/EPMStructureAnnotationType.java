package wt.epm.annotation;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.navigation.NavigationTag;
import wt.util.WTInvalidParameterException;

public class EPMStructureAnnotationType extends EnumeratedType implements NavigationTag {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.annotation.annotationResource";
    static final String CLASSNAME = EPMStructureAnnotationType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.annotation.EPMStructureAnnotationTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final EPMStructureAnnotationType ADD_PACKAGED = toEPMStructureAnnotationType("ADD_PACKAGED");

    public static final EPMStructureAnnotationType ADD_UNPLACED = toEPMStructureAnnotationType("ADD_UNPLACED");

    public static final EPMStructureAnnotationType ADD_MATCHING = toEPMStructureAnnotationType("ADD_MATCHING");

    public static final EPMStructureAnnotationType UPDATE_PACKAGED = toEPMStructureAnnotationType("UPDATE_PACKAGED");

    public static final EPMStructureAnnotationType UPDATE_MATCHING = toEPMStructureAnnotationType("UPDATE_MATCHING");

    public static final EPMStructureAnnotationType REMOVE = toEPMStructureAnnotationType("REMOVE");

    public static final EPMStructureAnnotationType SUPPRESS = toEPMStructureAnnotationType("SUPPRESS");

    public static final EPMStructureAnnotationType RESUME = toEPMStructureAnnotationType("RESUME");

    public static final EPMStructureAnnotationType REPLACE_AUTOMATIC = toEPMStructureAnnotationType("REPLACE_AUTOMATIC");

    public static final EPMStructureAnnotationType REPLACE_BY_FT = toEPMStructureAnnotationType("REPLACE_BY_FT");

    public static final EPMStructureAnnotationType REPLACE_BY_INTCHGRP = toEPMStructureAnnotationType("REPLACE_BY_INTCHGRP");

    public static final EPMStructureAnnotationType REPLACE_BY_LAYOUT = toEPMStructureAnnotationType("REPLACE_BY_LAYOUT");

    protected EPMStructureAnnotationType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMStructureAnnotationType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable) {
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static EPMStructureAnnotationType newEPMStructureAnnotationType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMStructureAnnotationType();
    }

    public static EPMStructureAnnotationType toEPMStructureAnnotationType(String stringValue) throws WTInvalidParameterException {
        return (EPMStructureAnnotationType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMStructureAnnotationType getEPMStructureAnnotationTypeDefault() {
        return (EPMStructureAnnotationType) defaultEnumeratedType(_valueSet());
    }

    public static EPMStructureAnnotationType[] getEPMStructureAnnotationTypeSet() {
        EPMStructureAnnotationType types[] = new EPMStructureAnnotationType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMStructureAnnotationTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType types[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            types = (EnumeratedType[]) localeSets.get(locale);
        if (types == null) {
            try {
                types = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) {
                throw new ExceptionInInitializerError(throwable);
            }
            localeSets.put(locale, types);
        }
        return types;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(EPMStructureAnnotationType.class.getMethod("newEPMStructureAnnotationType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
