package wt.configurablelink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionReference;

public class ConfigurableRevisionLinkHistory extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ConfigurableRevisionLinkHistory.class.getName();

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    VersionReference roleAVerRef;
    String eventType;
    WTPrincipalReference principal;
    String linkType;

    public static ConfigurableRevisionLinkHistory newConfigurableRevisionLinkHistory(Iterated linkedFrom, Iterated linkedTo) throws WTException {
        ConfigurableRevisionLinkHistory instance = new ConfigurableRevisionLinkHistory();
        instance.initialize(linkedFrom, linkedTo);
        return instance;
    }

    public void setRoleAVerRef(VersionReference roleAVerRef) throws WTPropertyVetoException {
        this.roleAVerRef = roleAVerRef;
    }

    public void setEventType(String eventType) throws WTPropertyVetoException {
        this.eventType = eventType;
    }

    public void setPrincipal(WTPrincipalReference principal) throws WTPropertyVetoException {
        this.principal = principal;
    }

    public void setLinkType(String linkType) throws WTPropertyVetoException {
        this.linkType = linkType;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(roleAVerRef);
        output.writeObject(eventType);
        output.writeObject(principal);
        output.writeObject(linkType);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        roleAVerRef = (VersionReference) input.readObject();
        eventType = (String) input.readObject();
        principal = (WTPrincipalReference) input.readObject();
        linkType = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("roleAVerRef", roleAVerRef, VersionReference.class, true);
        output.setString("eventType", eventType);
        output.writeObject("principal", principal, WTPrincipalReference.class, true);
        output.setString("linkType", linkType);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        roleAVerRef = (VersionReference) input.readObject("roleAVerRef", roleAVerRef, VersionReference.class, true);
        eventType = input.getString("eventType");
        principal = (WTPrincipalReference) input.readObject("principal", principal, WTPrincipalReference.class, true);
        linkType = input.getString("linkType");
    }
}
