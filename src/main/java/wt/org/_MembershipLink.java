package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _MembershipLink extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = MembershipLink.class.getName();

    public static final String GROUP_ROLE = "group";
    public static final String MEMBER_ROLE = "member";

    public WTGroup getGroup() {
        return (WTGroup) getRoleAObject();
    }

    public void setGroup(WTGroup group) throws WTPropertyVetoException {
        setRoleAObject(group);
    }

    public WTPrincipal getMember() {
        return (WTPrincipal) getRoleBObject();
    }

    public void setMember(WTPrincipal member) throws WTPropertyVetoException {
        setRoleBObject(member);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 3619203410548810271L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((MembershipLink) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    boolean readVersion3619203410548810271L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(MembershipLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion3619203410548810271L(input, version, superDone);
        boolean success = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
