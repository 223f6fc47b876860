package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTPartMaster extends Master {

    static final long serialVersionUID = 1;

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String END_ITEM = "endItem";
    public static final String PHANTOM = "phantom";
    public static final String COLLAPSIBLE = "collapsible";
    public static final String HIDE_PART_IN_STRUCTURE = "hidePartInStructure";
    public static final String SERVICEABLE = "serviceable";
    public static final String SERVICEKIT = "servicekit";
    public static final String ORGANIZATION_REFERENCE = "organizationReference";

    String number;
    String name;
    boolean endItem;
    boolean phantom;
    boolean collapsible;
    Boolean hidePartInStructure;
    Boolean serviceable;
    Boolean servicekit;
    WTPrincipalReference organizationReference;

    public static WTPartMaster newWTPartMaster() throws WTException {
        WTPartMaster master = new WTPartMaster();
        master.initialize();
        return master;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public boolean isEndItem() {
        return endItem;
    }

    public void setEndItem(boolean endItem) throws WTPropertyVetoException {
        this.endItem = endItem;
    }

    public boolean isPhantom() {
        return phantom;
    }

    public void setPhantom(boolean phantom) throws WTPropertyVetoException {
        this.phantom = phantom;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) throws WTPropertyVetoException {
        this.collapsible = collapsible;
    }

    public Boolean getHidePartInStructure() {
        return hidePartInStructure;
    }

    public void setHidePartInStructure(Boolean hidePartInStructure) throws WTPropertyVetoException {
        this.hidePartInStructure = hidePartInStructure;
    }

    public Boolean getServiceable() {
        return serviceable;
    }

    public void setServiceable(Boolean serviceable) throws WTPropertyVetoException {
        this.serviceable = serviceable;
    }

    public Boolean getServicekit() {
        return servicekit;
    }

    public void setServicekit(Boolean servicekit) throws WTPropertyVetoException {
        this.servicekit = servicekit;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public String getIdentity() {
        return number == null ? super.getIdentity() : number + " - " + name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
        output.writeBoolean(endItem);
        output.writeBoolean(phantom);
        output.writeBoolean(collapsible);
        output.writeObject(hidePartInStructure);
        output.writeObject(serviceable);
        output.writeObject(servicekit);
        output.writeObject(organizationReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        endItem = input.readBoolean();
        phantom = input.readBoolean();
        collapsible = input.readBoolean();
        hidePartInStructure = (Boolean) input.readObject();
        serviceable = (Boolean) input.readObject();
        servicekit = (Boolean) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.setString(NAME, name);
        output.setBoolean(END_ITEM, endItem);
        output.setBoolean(PHANTOM, phantom);
        output.setBoolean(COLLAPSIBLE, collapsible);
        output.setBooleanObject(HIDE_PART_IN_STRUCTURE, hidePartInStructure);
        output.setBooleanObject(SERVICEABLE, serviceable);
        output.setBooleanObject(SERVICEKIT, servicekit);
        output.writeObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString(NUMBER);
        name = input.getString(NAME);
        endItem = input.getBoolean(END_ITEM);
        phantom = input.getBoolean(PHANTOM);
        collapsible = input.getBoolean(COLLAPSIBLE);
        hidePartInStructure = input.getBooleanObject(HIDE_PART_IN_STRUCTURE);
        serviceable = input.getBooleanObject(SERVICEABLE);
        servicekit = input.getBooleanObject(SERVICEKIT);
        organizationReference = (WTPrincipalReference) input.readObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
    }
}
