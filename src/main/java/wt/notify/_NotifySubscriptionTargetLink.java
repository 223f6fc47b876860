/*
 * Declares the abstract base for the foreign-key link that ties a NotifySubscriptionTarget (role
 * A) to its NotificationSubscription (role B). The typed getters and setters cast and delegate to
 * the generic role A and role B accessors of ForeignKeyLink. Stream externalization writes a
 * version identifier before the inherited fields, and reading checks that identifier first. A
 * matching identifier reads the current format, and any other identifier goes to the old-version
 * reader. Persistent-store reads and writes pass straight through to the superclass.
 */
package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _NotifySubscriptionTargetLink extends ForeignKeyLink implements Externalizable
{
static final long serialVersionUID = 1L;
static final String RESOURCE = "wt.notify.notifyResource";
static final String CLASSNAME = NotifySubscriptionTargetLink.class.getName();
/**
 * @seeAlso wt.notify.NotifySubscriptionTarget
**/
public static final String TARGET_ROLE = "target";
/**
 * @seeAlso wt.notify.NotificationSubscription
**/
public static final String SUBSCRIPTION_ROLE = "subscription";


/**
 * <BR><BR><B>Supported API: </B>false
**/
public NotifySubscriptionTarget getTarget()
{
    // The role A object is cast to NotifySubscriptionTarget, so a link whose role A holds another
    // kind of object fails here with a ClassCastException.
    return (NotifySubscriptionTarget) getRoleAObject();
}



/**
 * <BR><BR><B>Supported API: </B>false
**/
public void setTarget( NotifySubscriptionTarget newParentLink)
    throws WTPropertyVetoException
{
    setRoleAObject(newParentLink );
}



/**
 * <BR><BR><B>Supported API: </B>false
**/
public NotificationSubscription getSubscription()
{
    // Role B holds the subscription, and its object is cast in the same way as the target in role
    // A.
    return (NotificationSubscription) getRoleBObject();
}



/**
 * <BR><BR><B>Supported API: </B>false
**/
public void setSubscription( NotificationSubscription newSubscriptionLink)
    throws WTPropertyVetoException
{
    setRoleBObject(newSubscriptionLink );
}

/**
 * <BR><BR><B>Supported API: </B>false
**/
@Override
public String getConceptualClassname()
{
    return CLASSNAME;
}

/**
 * <BR><BR><B>Supported API: </B>false
**/
@Override
public ClassInfo getClassInfo() throws WTIntrospectionException
{
    return WTIntrospector.getClassInfo(getConceptualClassname());
}

/**
 * <BR><BR><B>Supported API: </B>false
**/
@Override
public String getType()
{
    try
    {
        // The display name comes from the introspection metadata registered under the conceptual
        // class name.
        return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException either) { }
// This is reached only when introspection throws; the exception is swallowed and the conceptual
// class name split on '.' supplies a shorter name.
return WTStringUtilities.tail(getConceptualClassname(),'.');
}

/* Externalizable Version Identifiers */
public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

/* Externalization: Write object in current version external format */
@Override
public void writeExternal (ObjectOutput output) throws IOException
{
    // The version identifier must come before the inherited fields, because readExternal reads
    // this long first to choose the format.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
}

protected void super_writeExternal_NotifySubscriptionTargetLink (ObjectOutput output) throws IOException
{
    super.writeExternal (output);
}

/* Externalization: Read object in current or older version external format */
@Override
public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException
{
    // This long is the identifier written by writeExternal, and the rest of the stream is
    // interpreted according to its value.
    long readExternalizationVersionUID = input.readLong();
    readVersion((NotifySubscriptionTargetLink) this, input, readExternalizationVersionUID, false /* skip_base */, false /* is_super */);
}

protected void super_readExternal_NotifySubscriptionTargetLink (ObjectInput input) throws IOException, ClassNotFoundException
{
    super.readExternal (input);
}

@Override
public void writeExternal (PersistentStoreIfc output) throws SQLException, DatastoreException
{
    super.writeExternal (output);
}

@Override
public void readExternal (PersistentRetrieveIfc input) throws SQLException, DatastoreException
{
    super.readExternal (input);
}

/* Reads the current version format from external format */
boolean readVersion2454203546147727912L (ObjectInput input, long readExternalizationVersionUID, boolean is_super) throws IOException, ClassNotFoundException
{
    // When is_super is true, the caller is itself in the middle of a subclass read, so the base
    // fields are not read again here.
    if (!is_super) super.readExternal (input);
    return true;
}

/* Externalization: Read object in current or older version external format */
protected boolean readVersion (NotifySubscriptionTargetLink self, ObjectInput input, long readExternalizationVersionUID, boolean skip_base, boolean is_super) throws IOException, ClassNotFoundException
{
// Only an exact match with EXTERNALIZATION_VERSION_UID selects the current-format reader.
if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
{
    return readVersion2454203546147727912L (input,readExternalizationVersionUID,is_super);
}
/* Call reader for older version format */
boolean status = readOldVersion (input,readExternalizationVersionUID,skip_base,is_super);
/* Request rewrite in the new format for blobbed objects */
if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
return status;
}

protected boolean super_readVersion_NotifySubscriptionTargetLink (_NotifySubscriptionTargetLink self, ObjectInput input, long readExternalizationVersionUID, boolean skip_base, boolean is_super) throws IOException, ClassNotFoundException
{
    return super.readVersion (self, input, readExternalizationVersionUID, skip_base, is_super);
}

/* Old version formats are not supported */
boolean readOldVersion (ObjectInput input, long readExternalizationVersionUID, boolean skip_base, boolean is_super) throws IOException, ClassNotFoundException
{
// Any identifier other than the current one ends here, and the exception message reports both the
// stream identifier and the local identifier.
throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
}

}
