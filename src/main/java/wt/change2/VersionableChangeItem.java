/*
 * Abstract persistable base for change items that are versioned, life-cycle managed, owned and
 * domain administered, with their organization held by their master. initialize records the
 * session principal as creator, marks the domain as inherited and creates a new master. It must
 * run before any organization accessor, since each one reaches the organization through getMaster.
 * getCreator reads the creator from the iteration info, initializing iteration data first if
 * needed, not from the creator field set in initialize. New originatedBy and originatingLocation
 * values are checked by a handler looked up for the item, and four readVersion methods each
 * restore one stored field layout in its exact write order.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.access.AclEntrySet;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.change2.handler.ChangeItemOriginationHandler;
import wt.change2.handler.ChangeItemOriginationHandlerFactory;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.introspection.PropertyDisplayName;
import wt.lifecycle.IteratedLifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.log4j.LogR;
import wt.meeting.actionitem.IteratedSubjectOfActionItem;
import wt.notify.Notifiable;
import wt.org.OrganizationOwnedMaster;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.session.SessionMgr;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;

/**
 * Base class for ChangeItem that are versionable and which are also managed
 * objects.
 *
 * @e.pkg wt.change2
 *
 */
@GenAsPersistable(
        superClass=WTObject.class,
        interfaces={wt.change2.ChangeItem.class, OneOffVersioned.class, wt.notify.Notifiable.class, IteratedLifeCycleManaged.class, DomainAdministered.class, Indexable.class, Ownable.class, OrganizationOwnedVersion.class, SecurityLabeled.class, PolicyAccessControlled.class, Federatable.class, PersistedCollectable.class, IteratedSubjectOfActionItem.class},
        serializable=Serialization.EXTERNALIZABLE_BASIC,
        extendable=true,
        versions={8533197056388344323L, 7169522110854301063L, -5200584498479454779L, -6579216553448662416L},
        properties={@GeneratedProperty(name="latest",
                type=boolean.class,
                initialValue="true"
                ),
                @GeneratedProperty(name="creator",
                        type=WTPrincipalReference.class,
                        javaDoc="The reference to a persisted principal who created the object.",
                        accessors=@PropertyAccessors(
                                setAccess=SetAccess.PRIVATE
                                ),
                                constraints=@PropertyConstraints(
                                        required=true
                                        ),
                                        columnProperties=@ColumnProperties(
                                                columnName="B"
                                                )
                                                ),
                                                @GeneratedProperty(name="needDate",
                                                        type=Timestamp.class,
                                                        supportedAPI=SupportedAPI.PUBLIC,
                                                        javaDoc="The date by which this change should be completed/implemented."
                                                        ),
                                                        @GeneratedProperty(name="investigationRequired",
                                                                type=Boolean.class,
                                                                supportedAPI=SupportedAPI.PUBLIC,
                                                                javaDoc="Flag that indicates if the investigation is required."
                                                                ),
                                                                @GeneratedProperty(name="investigationCompleted",
                                                                        type=Boolean.class,
                                                                        supportedAPI=SupportedAPI.PUBLIC,
                                                                        javaDoc="Flag that indicates if the investigation is completed."
                                                                        ),
                                                                        @GeneratedProperty(name="originatingLocation",
                                                                                type=ObjectReference.class,
                                                                                supportedAPI=SupportedAPI.PUBLIC,
                                                                                javaDoc="Reference to object representing the orgininating location"
                                                                                ),
                                                                                @GeneratedProperty(name="originatedBy",
                                                                                        type=ObjectReference.class,
                                                                                        supportedAPI=SupportedAPI.PUBLIC,
                                                                                        javaDoc="Reference to object representing the originator"
                                                                                        )},
                                                                                        derivedProperties={@DerivedProperty(name="creatorEMail",
                                                                                                derivedFrom="creator.EMail",
                                                                                                accessors=@PropertyAccessors(
                                                                                                        setAccess=SetAccess.PRIVATE
                                                                                                        )
                                                                                                ),
                                                                                                @DerivedProperty(name="creatorName",
                                                                                                        derivedFrom="creator.name",
                                                                                                        accessors=@PropertyAccessors(
                                                                                                                setAccess=SetAccess.PRIVATE
                                                                                                                )
                                                                                                        ),
                                                                                                        @DerivedProperty(name="creatorFullName",
                                                                                                                derivedFrom="creator.fullName",
                                                                                                                accessors=@PropertyAccessors(
                                                                                                                        setAccess=SetAccess.PRIVATE
                                                                                                                        )
                                                                                                                ),
                                                                                                        }
                                                                                                        )
public abstract class VersionableChangeItem extends _VersionableChangeItem{
// Logger for the wt.change2 category. In this class it only reports, at debug level, security
// labels that could not be rebuilt while reading the oldest layout.
private static final Logger logger = LogR.getLogger("wt.change2");
static final long serialVersionUID = 1;
public VersionableChangeItem()
{
}

// The base implementation returns null for every item.
public String getName()
{
    return null;
}

// Runs the superclass initialization first, then captures who is creating the item. With no
// session principal the creator stays null; otherwise the principal is wrapped in a reference. The
// inherited-domain flag and the new master are set last, so the item has a master before anything
// asks it for organization data. A property veto from either call is rethrown as a WTException. A
// WTException raised in the try block has its stack trace printed and is rethrown wrapped in a new
// WTException.
@Override
protected void initialize()
        throws WTException
        {
    super.initialize();
    WTPrincipal thePrincipal = SessionMgr.getPrincipal();
    if(thePrincipal == null)
    {
        creator = null;
    } else
    {
        creator = WTPrincipalReference.newWTPrincipalReference(thePrincipal);
    }
    try
    {
        setInheritedDomain(true);
        setMaster(VersionControlHelper.newMasterFor(this));
    }
    catch(WTPropertyVetoException propertyveto)
    {
        throw new WTException(propertyveto);
    } catch (WTException e) {
    	e.printStackTrace();
    	throw new WTException(e);
    }
        }

// Rejects one-off versions with message 86 of the change2 resource bundle, and any other version
// passes without further checks.
@Override
public void checkAttributes()
throws InvalidAttributeException
{
    if(VersionControlHelper.isAOneOff(this))
    {
        throw new InvalidAttributeException("wt.change2.change2Resource", "86", null);
    } else
    {
        return;
    }
}

// Returns null instead of propagating a VersionControlException, so callers must treat null as no
// identifier being available.
@Override
public VersionIdentifier getVersionIdentifier()
{
    try
    {
        return VersionControlHelper.getVersionIdentifier(this);
    }
    catch(VersionControlException e)
    {
        return null;
    }
}

// Delegates to the master, cast to OrganizationOwnedMaster. A missing master shows up as a
// NullPointerException, which is caught and turned into null, while a master of another type is
// not caught here.
@Override
public WTPrincipalReference getOrganizationReference()
{
    try
    {
        return ((OrganizationOwnedMaster)getMaster()).getOrganizationReference();
    }
    catch(NullPointerException nullpointerexception)
    {
        return null;
    }
}

// Unlike the guarded getters, this neither catches a null master nor checks its type, so it relies
// on initialize having set an organization-owned master.
@Override
public void setOrganizationReference(WTPrincipalReference principalRef)
throws WTPropertyVetoException
{
    ((OrganizationOwnedMaster)getMaster()).setOrganizationReference(principalRef);
}

// Uses the same delegation and null handling as getOrganizationReference.
@Override
public String getOrganizationUniqueIdentifier()
{
    try
    {
        return ((OrganizationOwnedMaster)getMaster()).getOrganizationUniqueIdentifier();
    }
    catch(NullPointerException nullpointerexception)
    {
        return null;
    }
}

// Checks with instanceof instead of catching exceptions, so a null master and a master that does
// not own an organization both give null.
@Override
public WTOrganization getOrganization()
{
    if(getMaster() instanceof OrganizationOwnedMaster)
    {
        return ((OrganizationOwnedMaster)getMaster()).getOrganization();
    } else
    {
        return null;
    }
}

// Does nothing when the master is null or not an OrganizationOwnedMaster, so in that case the
// organization is not stored.
@Override
public void setOrganization(WTOrganization organization)
throws WTPropertyVetoException
{
    if(getMaster() instanceof OrganizationOwnedMaster)
    {
        ((OrganizationOwnedMaster)getMaster()).setOrganization(organization);
    }
}

// Writes the field directly without validation. It does not change what getCreator returns,
// because getCreator reads from the iteration info.
protected void setCreator(WTPrincipalReference creator)
{
    this.creator = creator;
}

@Override
public WTPrincipalReference getCreator()
{
    // Initializes iteration data lazily when none is set yet, and if that fails it prints the
    // stack trace and returns null.
    if(iterationInfo == null)
    {
        try
        {
            VersionControlServerHelper.initalizeIterationCookies(this);
        }
        catch(wt.util.WTException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    // The iteration info is told the concrete class of this item before its creator is read.
    iterationInfo.setIteratedClass(getClass());
    return iterationInfo.getCreator();
}

@Override
void originatedByValidate(ObjectReference originatedBy) throws WTPropertyVetoException {
    // Accepts the new value only when a handler exists for this item and approves the reference.
    ChangeItemOriginationHandler originationHandler = ChangeItemOriginationHandlerFactory.getHandler(this);
    if (originationHandler != null && originationHandler.isOriginatedByValid(originatedBy)) {
        return;
    }
    // Otherwise it throws a veto built from message 35 of the fc resource bundle, the property's
    // display name and a comma-separated list of the handler's supported classes. With no handler
    // that list is empty. The PropertyChangeEvent records the current value as old and the
    // rejected one as new.
    Class<?>[] classes = originationHandler != null ? originationHandler.getSupportedOriginatedByClasses() : new Class[0];
    throw new WTPropertyVetoException(
        "wt.fc.fcResource",
        "35",
        new Object[]{ new PropertyDisplayName(CLASSNAME, "originatedBy"), getClassNames(classes) },
        new PropertyChangeEvent(this, "originatedBy", this.originatedBy, originatedBy)
    );
}

@Override
void originatingLocationValidate(ObjectReference originatingLocation) throws WTPropertyVetoException {
    // Mirrors originatedByValidate for originatingLocation, using the handler's location check and
    // its supported-location classes.
    ChangeItemOriginationHandler originationHandler = ChangeItemOriginationHandlerFactory.getHandler(this);
    if (originationHandler != null && originationHandler.isOriginatingLocationValid(originatingLocation)) {
        return;
    }
    Class<?>[] classes = originationHandler != null ? originationHandler.getSupportedOriginatingLocationClasses() : new Class[0];
    throw new WTPropertyVetoException(
        "wt.fc.fcResource",
        "35",
        new Object[]{ new PropertyDisplayName(CLASSNAME, "originatingLocation"), getClassNames(classes) },
        new PropertyChangeEvent(this, "originatingLocation", this.originatingLocation, originatingLocation)
    );
}
// Joins fully qualified class names with ", ", adding a separator only before the second and later
// names. For example, String and Integer give "java.lang.String, java.lang.Integer", and an empty
// array gives an empty string.
private String getClassNames(Class<?>[] classes) {
    StringBuilder builder = new StringBuilder(1024);
    for (Class<?> c : classes) {
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(c.getName());
    }
    return builder.toString();
}

// Restores one stored layout, and each read must match the write order exactly or later casts fail
// or fields get the wrong values. Fields absent from this layout, such as needDate, the
// investigation flags and the origination references, keep whatever they held before.
boolean readVersion8533197056388344323L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
    if (!superAlreadyRead) super_readExternal_VersionableChangeItem(input);
    creator = (WTPrincipalReference) input.readObject();
    domainRef = (AdminDomainRef) input.readObject();
    entrySet = (AclEntrySet) input.readObject();
    eventSet = (WTStringSet) input.readObject();
    indexerSet = (IndexerSet) input.readObject();
    inheritedDomain = input.readBoolean();
    iterationInfo = (IterationInfo) input.readObject();
    latest = input.readBoolean();
    masterReference = (ObjectReference) input.readObject();
    oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
    ownership = (Ownership) input.readObject();
    // Security labels are stored here as a string and rebuilt through
    // SecurityLabels.newSecurityLabels. If rebuilding throws, the string has still been consumed,
    // so the stream stays aligned and the field keeps its prior value. The failure is logged only
    // at debug level.
    try {
        securityLabels = SecurityLabels.newSecurityLabels( (String) input.readObject() );
    } catch(WTException e) {
        if(logger.isDebugEnabled()) {
            logger.debug("Exception while reading older release object. " + e);
        }
    }
    state = (LifeCycleState) input.readObject();
    teamId = (TeamReference) input.readObject();
    teamTemplateId = (TeamTemplateReference) input.readObject();
    versionInfo = (VersionInfo) input.readObject();
    // PDS input ends this layout after versionInfo. Other streams also carry the control branch
    // and one trailing value, which is read and discarded to keep the stream position right.
    if (input instanceof PDSObjectInput) {
        return true;
    }
    controlBranch = (ControlBranch) input.readObject();
    // obsolete value, read and discarded
    input.readObject();
    return true;
}

// This layout starts with a discarded value and holds no version, iteration, master, latest or
// security label data, so those fields keep their prior values.
boolean readVersion7169522110854301063L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
    if (!superAlreadyRead) super_readExternal_VersionableChangeItem(input);
    // obsolete value, read and discarded
    input.readObject();
    creator = (WTPrincipalReference) input.readObject();
    domainRef = (AdminDomainRef) input.readObject();
    entrySet = (AclEntrySet) input.readObject();
    eventSet = (WTStringSet) input.readObject();
    indexerSet = (IndexerSet) input.readObject();
    inheritedDomain = input.readBoolean();
    ownership = (Ownership) input.readObject();
    state = (LifeCycleState) input.readObject();
    teamId = (TeamReference) input.readObject();
    teamTemplateId = (TeamTemplateReference) input.readObject();
    return true;
}

// Holds the same fields as the previous layout, but the discarded value sits between eventSet and
// indexerSet instead of first.
boolean readVersion_5200584498479454779L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
    if (!superAlreadyRead) super_readExternal_VersionableChangeItem(input);
    creator = (WTPrincipalReference) input.readObject();
    domainRef = (AdminDomainRef) input.readObject();
    entrySet = (AclEntrySet) input.readObject();
    eventSet = (WTStringSet) input.readObject();
    // obsolete value, read and discarded
    input.readObject();
    indexerSet = (IndexerSet) input.readObject();
    inheritedDomain = input.readBoolean();
    ownership = (Ownership) input.readObject();
    state = (LifeCycleState) input.readObject();
    teamId = (TeamReference) input.readObject();
    teamTemplateId = (TeamTemplateReference) input.readObject();
    return true;
}

// The fullest layout adds the investigation flags, needDate and the origination references. Its
// security labels are read directly as a SecurityLabels object rather than rebuilt from a string.
// The investigation flags are boxed Boolean objects, while inheritedDomain and latest are
// primitive booleans.
boolean readVersion_6579216553448662416L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
    if (!superAlreadyRead) super_readExternal_VersionableChangeItem(input);
    creator = (WTPrincipalReference) input.readObject();
    domainRef = (AdminDomainRef) input.readObject();
    entrySet = (AclEntrySet) input.readObject();
    eventSet = (WTStringSet) input.readObject();
    indexerSet = (IndexerSet) input.readObject();
    inheritedDomain = input.readBoolean();
    investigationCompleted = (Boolean) input.readObject();
    investigationRequired = (Boolean) input.readObject();
    iterationInfo = (IterationInfo) input.readObject();
    latest = input.readBoolean();
    masterReference = (ObjectReference) input.readObject();
    needDate = (Timestamp) input.readObject();
    oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
    originatedBy = (ObjectReference) input.readObject();
    originatingLocation = (ObjectReference) input.readObject();
    ownership = (Ownership) input.readObject();
    securityLabels = (SecurityLabels) input.readObject();
    state = (LifeCycleState) input.readObject();
    teamId = (TeamReference) input.readObject();
    teamTemplateId = (TeamTemplateReference) input.readObject();
    versionInfo = (VersionInfo) input.readObject();
    // As in the oldest layout, PDS input stops after versionInfo, and other streams also carry the
    // control branch and the federation info.
    if (input instanceof PDSObjectInput) {
        return true;
    }
    controlBranch = (ControlBranch) input.readObject();
    federatableInfo = (FederatableInfo) input.readObject();
    return true;
}
}
