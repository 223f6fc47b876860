package wt.access;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Locale;

import wt.admin.AdminDomainRef;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AccessPolicyRule extends WTObject implements AccessControlList, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    AccessSelector selector;
    AclEntrySet entrySet;
    AdminDomainRef domainRef;

    public static AccessPolicyRule newAccessPolicyRule(AccessSelector selector) throws WTException {
        AccessPolicyRule rule = new AccessPolicyRule();
        rule.selector = selector;
        rule.domainRef = selector.getOwnerRef();
        return rule;
    }

    public AccessSelector getSelector() {
        return selector;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public String getDisplay() {
        return selector + " " + (entrySet == null ? "[]" : entrySet.getDisplay(Locale.getDefault()));
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(selector);
        output.writeObject(entrySet);
        output.writeObject(domainRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        selector = (AccessSelector) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("selector", selector, AccessSelector.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
        output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        selector = (AccessSelector) input.readObject("selector", selector, AccessSelector.class, true);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
        domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
    }
}
