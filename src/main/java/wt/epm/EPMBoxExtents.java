package wt.epm;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Vector;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class EPMBoxExtents implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    private double ax;
    private double ay;
    private double az;
    private double bx;
    private double by;
    private double bz;

    public static EPMBoxExtents newEPMBoxExtents() {
        return new EPMBoxExtents();
    }

    public void setCorners(double ax, double ay, double az, double bx, double by, double bz) {
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.bx = bx;
        this.by = by;
        this.bz = bz;
    }

    public Vector getAxyz() {
        Vector corner = new Vector(3);
        corner.add(Double.valueOf(ax));
        corner.add(Double.valueOf(ay));
        corner.add(Double.valueOf(az));
        return corner;
    }

    public Vector getBxyz() {
        Vector corner = new Vector(3);
        corner.add(Double.valueOf(bx));
        corner.add(Double.valueOf(by));
        corner.add(Double.valueOf(bz));
        return corner;
    }

    public String getConceptualClassname() {
        return EPMBoxExtents.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setDouble("ax", ax);
        output.setDouble("ay", ay);
        output.setDouble("az", az);
        output.setDouble("bx", bx);
        output.setDouble("by", by);
        output.setDouble("bz", bz);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        ax = input.getDouble("ax");
        ay = input.getDouble("ay");
        az = input.getDouble("az");
        bx = input.getDouble("bx");
        by = input.getDouble("by");
        bz = input.getDouble("bz");
    }
}
