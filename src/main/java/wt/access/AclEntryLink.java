package wt.access;

import wt.fc.ForeignKeyLink;
import wt.util.WTPropertyVetoException;

public class AclEntryLink extends ForeignKeyLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AclEntryLink.class.getName();

    public static final String ACL_ROLE = "acl";
    public static final String ENTRY_ROLE = "entry";

    public AccessControlList getAcl() {
        return (AccessControlList) getRoleAObject();
    }

    protected void setAcl(AccessControlList acl) throws WTPropertyVetoException {
        setRoleAObject(acl);
    }

    public WTAclEntry getEntry() {
        return (WTAclEntry) getRoleBObject();
    }

    protected void setEntry(WTAclEntry entry) throws WTPropertyVetoException {
        setRoleBObject(entry);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
