package wt.meeting;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class MeetingOperationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.MeetingOperationTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected MeetingOperationType() {
    }

    public static final MeetingOperationType CREATE = toMeetingOperationTypeConstant("CREATE");
    public static final MeetingOperationType UPDATE = toMeetingOperationTypeConstant("UPDATE");
    public static final MeetingOperationType CANCEL = toMeetingOperationTypeConstant("CANCEL");

    private static MeetingOperationType toMeetingOperationTypeConstant(String value) {
        try {
            return toMeetingOperationType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (MeetingOperationType.class) {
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

    public static MeetingOperationType newMeetingOperationType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new MeetingOperationType();
    }

    public static MeetingOperationType toMeetingOperationType(String s) throws WTInvalidParameterException {
        return (MeetingOperationType) toEnumeratedType(s, _valueSet());
    }

    public static MeetingOperationType[] getMeetingOperationTypeSet() {
        MeetingOperationType states[] = new MeetingOperationType[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getMeetingOperationTypeSet();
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
        java.lang.reflect.Method factoryMethod = MeetingOperationType.class.getMethod("newMeetingOperationType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
