package wt.enterprise;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class TemplateInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String TEMPLATED = "templated";

    public static final String ENABLED = "enabled";

    private boolean templated;

    private boolean enabled;

    public boolean isTemplated() {
        return templated;
    }

    public void setTemplated(boolean templated) {
        this.templated = templated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getConceptualClassname() {
        return TemplateInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setBoolean(TEMPLATED, templated);
        output.setBoolean(ENABLED, enabled);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        templated = input.getBoolean(TEMPLATED);
        enabled = input.getBoolean(ENABLED);
    }
}
