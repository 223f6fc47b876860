package wt.locks;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class Lock implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String LOCKER = "locker";
    public static final String NOTE = "note";
    public static final String DATE = "date";

    private WTPrincipalReference locker;
    private String note;
    private Timestamp date;

    public static Lock newLock() {
        return new Lock();
    }

    public WTPrincipalReference getLocker() {
        return locker == null ? new WTPrincipalReference() : locker;
    }

    public String getNote() {
        return note;
    }

    public Timestamp getDate() {
        return date;
    }

    public boolean isSeized() {
        return locker != null && locker.getKey() != null;
    }

    public void seize(WTPrincipalReference locker, String note) {
        this.locker = locker;
        this.note = note;
        this.date = new Timestamp(System.currentTimeMillis());
    }

    public void release() {
        locker = null;
        note = null;
        date = null;
    }

    public String getConceptualClassname() {
        return Lock.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.writeObject(LOCKER, locker, WTPrincipalReference.class, true);
        output.setString(NOTE, note);
        output.setTimestamp(DATE, date);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        locker = (WTPrincipalReference) input.readObject(LOCKER, locker, WTPrincipalReference.class, true);
        note = input.getString(NOTE);
        date = input.getTimestamp(DATE);
    }
}
