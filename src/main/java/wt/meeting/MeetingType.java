package wt.meeting;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class MeetingType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.MeetingTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected MeetingType() {
    }

    public static final MeetingType STANDARD = toMeetingTypeConstant("STANDARD");
    public static final MeetingType WEB_BASED = toMeetingTypeConstant("WEB_BASED");

    private static MeetingType toMeetingTypeConstant(String value) {
        try {
            return toMeetingType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (MeetingType.class) {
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

    public static MeetingType newMeetingType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new MeetingType();
    }

    public static MeetingType toMeetingType(String s) throws WTInvalidParameterException {
        return (MeetingType) toEnumeratedType(s, _valueSet());
    }

    public static MeetingType[] getMeetingTypeSet() {
        MeetingType states[] = new MeetingType[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getMeetingTypeSet();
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
        java.lang.reflect.Method factoryMethod = MeetingType.class.getMethod("newMeetingType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
