package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AccessPermissionType;
import wt.fc.EnumeratedTypeUtil;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class ModifyAccessPolicyEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyAccessPolicyEventInfo.class.getName();

    public static final String PERMISSION_TYPE = "permissionType";
    public static final String OBJECT_TYPE = "objectType";
    public static final String POLICY_LIFECYCLE_STATE = "policyLifecycleState";
    public static final String PERMISSION_MASK = "permissionMask";
    public static final String PRINCIPAL_REF = "principalRef";
    public static final String ALL_EXCEPT_PRINCIPAL = "allExceptPrincipal";

    private AccessPermissionType permissionType;
    private String objectType;
    private State policyLifecycleState;
    private long permissionMask;
    private WTPrincipalReference principalRef;
    private boolean allExceptPrincipal;

    public static ModifyAccessPolicyEventInfo newModifyAccessPolicyEventInfo() throws WTException {
        ModifyAccessPolicyEventInfo instance = new ModifyAccessPolicyEventInfo();
        instance.initialize();
        return instance;
    }

    public AccessPermissionType getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(AccessPermissionType permissionType) throws WTPropertyVetoException {
        this.permissionType = permissionType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) throws WTPropertyVetoException {
        this.objectType = objectType;
    }

    public State getPolicyLifecycleState() {
        return policyLifecycleState;
    }

    public void setPolicyLifecycleState(State policyLifecycleState) throws WTPropertyVetoException {
        this.policyLifecycleState = policyLifecycleState;
    }

    public long getPermissionMask() {
        return permissionMask;
    }

    public void setPermissionMask(long permissionMask) throws WTPropertyVetoException {
        this.permissionMask = permissionMask;
    }

    public WTPrincipalReference getPrincipalRef() {
        return principalRef;
    }

    public void setPrincipalRef(WTPrincipalReference principalRef) throws WTPropertyVetoException {
        this.principalRef = principalRef;
    }

    public boolean isAllExceptPrincipal() {
        return allExceptPrincipal;
    }

    public void setAllExceptPrincipal(boolean allExceptPrincipal) throws WTPropertyVetoException {
        this.allExceptPrincipal = allExceptPrincipal;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(permissionType == null ? null : permissionType.getStringValue());
        output.writeObject(objectType);
        output.writeObject(policyLifecycleState == null ? null : policyLifecycleState.getStringValue());
        output.writeLong(permissionMask);
        output.writeObject(principalRef);
        output.writeBoolean(allExceptPrincipal);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        try {
            permissionType = (AccessPermissionType) EnumeratedTypeUtil.toEnumeratedType((String) input.readObject());
            objectType = (String) input.readObject();
            policyLifecycleState = (State) EnumeratedTypeUtil.toEnumeratedType((String) input.readObject());
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
        permissionMask = input.readLong();
        principalRef = (WTPrincipalReference) input.readObject();
        allExceptPrincipal = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(PERMISSION_TYPE, permissionType == null ? null : permissionType.getStringValue());
        output.setString(OBJECT_TYPE, objectType);
        output.setString(POLICY_LIFECYCLE_STATE, policyLifecycleState == null ? null : policyLifecycleState.getStringValue());
        output.setLong(PERMISSION_MASK, permissionMask);
        output.writeObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
        output.setBoolean(ALL_EXCEPT_PRINCIPAL, allExceptPrincipal);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        try {
            permissionType = (AccessPermissionType) EnumeratedTypeUtil.toEnumeratedType(input.getString(PERMISSION_TYPE));
            objectType = input.getString(OBJECT_TYPE);
            policyLifecycleState = (State) EnumeratedTypeUtil.toEnumeratedType(input.getString(POLICY_LIFECYCLE_STATE));
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        permissionMask = input.getLong(PERMISSION_MASK);
        principalRef = (WTPrincipalReference) input.readObject(PRINCIPAL_REF, principalRef, WTPrincipalReference.class, true);
        allExceptPrincipal = input.getBoolean(ALL_EXCEPT_PRINCIPAL);
    }
}
