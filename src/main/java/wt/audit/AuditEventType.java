package wt.audit;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class AuditEventType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.audit.AuditEventTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected AuditEventType() {
    }

    public static final AuditEventType ASSOCIATE = toAuditEventTypeConstant("ASSOCIATE");
    public static final AuditEventType DISASSOCIATE = toAuditEventTypeConstant("DISASSOCIATE");
    public static final AuditEventType SECURITY_LABEL_DOWNLOAD_ACK = toAuditEventTypeConstant("SECURITY_LABEL_DOWNLOAD_ACK");
    public static final AuditEventType VIEW_PROPERTIES = toAuditEventTypeConstant("VIEW_PROPERTIES");
    public static final AuditEventType CSRF = toAuditEventTypeConstant("CSRF");

    private static AuditEventType toAuditEventTypeConstant(String value) {
        try {
            return toAuditEventType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (AuditEventType.class) {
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

    public static AuditEventType newAuditEventType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new AuditEventType();
    }

    public static AuditEventType toAuditEventType(String s) throws WTInvalidParameterException {
        return (AuditEventType) toEnumeratedType(s, _valueSet());
    }

    public static AuditEventType getAuditEventTypeDefault() {
        return (AuditEventType) defaultEnumeratedType(_valueSet());
    }

    public static AuditEventType[] getAuditEventTypeSet() {
        AuditEventType values[] = new AuditEventType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getAuditEventTypeSet();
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
        java.lang.reflect.Method factoryMethod = AuditEventType.class.getMethod("newAuditEventType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
