package wt.epm;

import java.io.Serializable;
import java.sql.SQLException;

import wt.epm.ndi.EPMNDReferenceControl;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class EPMCADReferenceControl implements ObjectMappable, Serializable, EPMNDReferenceControl {

    static final long serialVersionUID = 1;

    private int geomRestr;
    private boolean geomRestrRecursive;
    private int scope;
    private int violRestriction;

    public static EPMCADReferenceControl newEPMCADReferenceControl(int geomRestr, boolean geomRestrRecursive, int scope, int violRestriction) {
        EPMCADReferenceControl control = new EPMCADReferenceControl();
        control.geomRestr = geomRestr;
        control.geomRestrRecursive = geomRestrRecursive;
        control.scope = scope;
        control.violRestriction = violRestriction;
        return control;
    }

    public int getGeomRestr() {
        return geomRestr;
    }

    public void setGeomRestr(int geomRestr) {
        this.geomRestr = geomRestr;
    }

    public boolean isGeomRestrRecursive() {
        return geomRestrRecursive;
    }

    public void setGeomRestrRecursive(boolean geomRestrRecursive) {
        this.geomRestrRecursive = geomRestrRecursive;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getViolRestriction() {
        return violRestriction;
    }

    public void setViolRestriction(int violRestriction) {
        this.violRestriction = violRestriction;
    }

    public String getConceptualClassname() {
        return EPMCADReferenceControl.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setInt("geomRestr", geomRestr);
        output.setBoolean("geomRestrRecursive", geomRestrRecursive);
        output.setInt("scope", scope);
        output.setInt("violRestriction", violRestriction);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        geomRestr = input.getInt("geomRestr");
        geomRestrRecursive = input.getBoolean("geomRestrRecursive");
        scope = input.getInt("scope");
        violRestriction = input.getInt("violRestriction");
    }
}
