package wt.doc;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class DocumentType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.doc.DocumentTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected DocumentType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DocumentType.class) {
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

    public static DocumentType newDocumentType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new DocumentType();
    }

    public static DocumentType toDocumentType(String s) throws WTInvalidParameterException {
        return (DocumentType) toEnumeratedType(s, _valueSet());
    }

    public static DocumentType getDocumentTypeDefault() {
        return (DocumentType) defaultEnumeratedType(_valueSet());
    }

    public static DocumentType[] getDocumentTypeSet() {
        DocumentType values[] = new DocumentType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getDocumentTypeSet();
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
        java.lang.reflect.Method factoryMethod = DocumentType.class.getMethod("newDocumentType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
