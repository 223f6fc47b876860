package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class DateEffRange implements EffRange, Externalizable {

    static final long serialVersionUID = 1;

    public static final String START = "start";

    public static final String END = "end";

    Timestamp start;

    Timestamp end;

    public Serializable getStart() {
        return start;
    }

    public void setStart(Serializable start) throws WTPropertyVetoException {
        this.start = (Timestamp) start;
    }

    public Serializable getEnd() {
        return end;
    }

    public void setEnd(Serializable end) throws WTPropertyVetoException {
        this.end = (Timestamp) end;
    }

    public String getConceptualClassname() {
        return DateEffRange.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(end);
        output.writeObject(start);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        end = (Timestamp) input.readObject();
        start = (Timestamp) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setTimestamp(END, end);
        output.setTimestamp(START, start);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        end = input.getTimestamp(END);
        start = input.getTimestamp(START);
    }
}
