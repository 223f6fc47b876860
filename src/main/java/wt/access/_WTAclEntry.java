package wt.access;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTAclEntry implements Persistable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    static final String CLASSNAME = WTAclEntry.class.getName();

    public static final String ACL_REFERENCE = "aclReference";
    public static final String OWNER = "owner";
    public static final String ALL_EXCEPT_PRINCIPAL = "allExceptPrincipal";
    public static final String PRINCIPAL_REFERENCE = "principalReference";
    public static final String PERMISSION_MASK = "permissionMask";
    public static final String PERMISSION_TYPE = "permissionType";

    ObjectReference aclReference;
    String owner;
    boolean allExceptPrincipal = false;
    WTPrincipalReference principalReference;
    long permissionMask = 0;
    int permissionType = 0;
    PersistInfo thePersistInfo = new PersistInfo();

    public ObjectReference getAclReference()
    {
        return aclReference;
    }

    public Persistable getAcl()
    {
        return (aclReference != null) ? aclReference.getObject() : null;
    }

    public void setAcl(Persistable acl) throws WTException, WTPropertyVetoException
    {
        setAclReference(ObjectReference.newObjectReference(acl));
    }

    protected void setAclReference(ObjectReference aclReference) throws WTPropertyVetoException
    {
        if (aclReference == null)
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, ACL_REFERENCE) }, new PropertyChangeEvent(this, ACL_REFERENCE, this.aclReference, aclReference));
        }
        this.aclReference = aclReference;
    }

    protected String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner) throws WTPropertyVetoException
    {
        if (owner == null)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, OWNER) }, new PropertyChangeEvent(this, OWNER, this.owner, owner));
        }
        this.owner = owner;
    }

    public boolean isAllExceptPrincipal()
    {
        return allExceptPrincipal;
    }

    protected void setAllExceptPrincipal(boolean allExceptPrincipal)
    {
        this.allExceptPrincipal = allExceptPrincipal;
    }

    public WTPrincipalReference getPrincipalReference()
    {
        return principalReference;
    }

    void principalReferenceValidate(WTPrincipalReference principalReference) throws WTPropertyVetoException
    {
        if (principalReference == null)
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, PRINCIPAL_REFERENCE) }, new PropertyChangeEvent(this, PRINCIPAL_REFERENCE, this.principalReference, principalReference));
        }
    }

    protected long getPermissionMask()
    {
        return permissionMask;
    }

    public void setPermissionMask(long permissionMask)
    {
        this.permissionMask = permissionMask;
    }

    protected int getPermissionType()
    {
        return permissionType;
    }

    public void setPermissionType(int permissionType)
    {
        this.permissionType = permissionType;
    }

    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo persistInfo)
    {
        thePersistInfo = persistInfo;
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wte)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public boolean equals(Object obj)
    {
        return PersistenceHelper.equals(this, obj);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 4196914683834597759L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(aclReference);
        output.writeBoolean(allExceptPrincipal);
        output.writeObject(owner);
        output.writeLong(permissionMask);
        output.writeInt(permissionType);
        output.writeObject(principalReference);
        output.writeObject(thePersistInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long readVersionUID = input.readLong();
        readVersion((WTAclEntry) this, input, readVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
        store.writeObject(ACL_REFERENCE, aclReference, ObjectReference.class, true);
        store.setBoolean(ALL_EXCEPT_PRINCIPAL, allExceptPrincipal);
        store.setString(OWNER, owner);
        store.setLong(PERMISSION_MASK, permissionMask);
        store.setInt(PERMISSION_TYPE, permissionType);
        store.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
        store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
    {
        aclReference = (ObjectReference) retrieve.readObject(ACL_REFERENCE, aclReference, ObjectReference.class, true);
        allExceptPrincipal = retrieve.getBoolean(ALL_EXCEPT_PRINCIPAL);
        owner = retrieve.getString(OWNER);
        permissionMask = retrieve.getLong(PERMISSION_MASK);
        permissionType = retrieve.getInt(PERMISSION_TYPE);
        principalReference = (WTPrincipalReference) retrieve.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
        thePersistInfo = (PersistInfo) retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    protected boolean readVersion(WTAclEntry thisObj, ObjectInput input, long readVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if (readVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            return thisObj.readVersion4196914683834597759L(input, readVersionUID, superDone);
        }
        boolean result;
        if (readVersionUID == -7242450213481636107L)
        {
            result = thisObj.readVersion_7242450213481636107L(input, readVersionUID, superDone);
        }
        else
        {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }
}
