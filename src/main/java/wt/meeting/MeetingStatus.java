package wt.meeting;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class MeetingStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.MeetingStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected MeetingStatus() {
    }

    public static final MeetingStatus SCHEDULED = toMeetingStatusConstant("SCHEDULED");
    public static final MeetingStatus IN_PROGRESS = toMeetingStatusConstant("IN_PROGRESS");
    public static final MeetingStatus COMPLETED = toMeetingStatusConstant("COMPLETED");

    private static MeetingStatus toMeetingStatusConstant(String value) {
        try {
            return toMeetingStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (MeetingStatus.class) {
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

    public static MeetingStatus newMeetingStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new MeetingStatus();
    }

    public static MeetingStatus toMeetingStatus(String s) throws WTInvalidParameterException {
        return (MeetingStatus) toEnumeratedType(s, _valueSet());
    }

    public static MeetingStatus[] getMeetingStatusSet() {
        MeetingStatus states[] = new MeetingStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getMeetingStatusSet();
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
        java.lang.reflect.Method factoryMethod = MeetingStatus.class.getMethod("newMeetingStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
