/*
 * Holds a Minutes object's container reference, administrative domain reference, indexer set and
 * inherited-domain flag, and moves them to and from two forms: a Java object stream and a
 * persistent store with named columns. Stream writing puts a version marker first, then the
 * superclass state, then the four fields in a fixed order. Stream reading takes the marker and
 * dispatches in readVersion, which either reads the fields back in that same order or passes other
 * markers to readOldVersion, which here throws. The container reference is checked on every set:
 * it must be non-null and refer to a WTContainer class.
 */
package wt.meeting;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _Minutes
    extends WTObject
    implements DomainAdministered, Indexable, WTContained, Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.meeting.meetingResource";
    /**
     * Names the concrete Minutes class, so veto messages, getConceptualClassname and introspection
     * all refer to the subclass rather than this abstract base.
     */
    static final String CLASSNAME = Minutes.class.getName();

    public boolean isInheritedDomain()
    {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain)
        throws WTPropertyVetoException
    {
        // Validation runs before the assignment, so a veto leaves the previous value in place.
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    /**
     * Accepts every value; it exists only as the check step the setter calls before storing.
     */
    void inheritedDomainValidate(boolean inheritedDomain)
        throws WTPropertyVetoException
    {
    }

    boolean inheritedDomain;

    public AdminDomainRef getDomainRef()
    {
        return domainRef;
    }

    /**
     * Unlike the other setters this one has no validation step, so any value, null included, is
     * stored.
     */
    public void setDomainRef(AdminDomainRef domainRef)
    {
        this.domainRef = domainRef;
    }

    AdminDomainRef domainRef;

    static int INDEXER_SET_UPPER_LIMIT = -1;

    public wt.index.IndexerSet getIndexerSet()
    {
        return indexerSet;
    }
    public void setIndexerSet(wt.index.IndexerSet indexerSet)
    {
        this.indexerSet = indexerSet;
    }

    wt.index.IndexerSet indexerSet;

    public String getContainerName()
    {
        // Without a container reference, getContainerReference returns null and the
        // NullPointerException is caught, so the name comes back as null instead of failing.
        try
        {
            return getContainerReference().getName();
        }
        catch(NullPointerException _npe)
        {
            return null;
        }
    }

    public wt.inf.container.WTContainer getContainer()
    {
        // Resolves the stored reference to the container object through getObject, and gives null
        // when no reference is set.
        return containerReference != null ? (wt.inf.container.WTContainer)containerReference.getObject() : null;
    }

    public wt.inf.container.WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    public void setContainer(wt.inf.container.WTContainer newContainer)
        throws WTPropertyVetoException, WTException
    {
        // A null container becomes a null reference, which containerReferenceValidate rejects with
        // a REQUIRED_ATTRIBUTE veto, so setContainer(null) throws rather than clearing the field.
        setContainerReference(newContainer == null ? ((wt.inf.container.WTContainerRef) (null)) : wt.inf.container.WTContainerRef.newWTContainerRef(newContainer));
    }

    public void setContainerReference(wt.inf.container.WTContainerRef containerReference)
        throws wt.util.WTPropertyVetoException
    {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    void containerReferenceValidate(wt.inf.container.WTContainerRef containerReference)
        throws wt.util.WTPropertyVetoException
    {
        // A null reference, or one with no referenced class, counts as a missing required
        // attribute; the veto event carries the current value as both old and new because nothing
        // changes.
        if(containerReference == null || containerReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference")
            }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        // A reference whose referenced class is not a WTContainer subtype is refused with
        // WRONG_TYPE.
        if(containerReference != null && containerReference.getReferencedClass() != null && (wt.inf.container.WTContainer.class).isAssignableFrom(containerReference.getReferencedClass()) == false)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"
            }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }

    wt.inf.container.WTContainerRef containerReference;

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            // When introspection fails, the type falls back to the tail of the conceptual class
            // name taken at '.'.
            return getClassInfo().getDisplayName();
        }
        catch(wt.introspection.WTIntrospectionException _ex)
        {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * readVersion compares the leading long of a stream with this value; any stream written with a
     * different value is handed to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4372343107136638770L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version marker goes first; readExternal reads it before anything else to choose a
        // reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The write order here, superclass state, container, domain, indexer set, flag, must match
        // the read order in readVersion_4372343107136638770L, or every later value is read into
        // the wrong field.
        super.writeExternal(output);
        output.writeObject(containerReference);
        output.writeObject(domainRef);
        output.writeObject(indexerSet);
        output.writeBoolean(inheritedDomain);
    }

    /**
     * Writes only the superclass state, without this class's marker or its four fields.
     */
    protected void super_writeExternal_Minutes(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        // Both flags are false, so the matching version reader also reads the superclass state
        // itself.
        readVersion((Minutes)this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_Minutes(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException
    {
        super.writeExternal(output);
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        // The persistent form stores the indexer set as its string form, or null when no set is
        // held.
        output.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
        output.setBoolean("inheritedDomain", inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException
    {
        super.readExternal(input);
        containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        domainRef = (AdminDomainRef)input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
        // Rebuilds the indexer set from the stored string rather than reading an object.
        indexerSet = new IndexerSet(input.getString("indexerSet"));
        inheritedDomain = input.getBoolean("inheritedDomain");
    }

    boolean readVersion_4372343107136638770L(ObjectInput input, long readSerialVersionUID, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        // When calledFromSuper is true the caller has already consumed the superclass state, and
        // reading it again would misalign every value after it.
        if(calledFromSuper == false)
            super.readExternal(input);
        containerReference = (WTContainerRef)input.readObject();
        domainRef = (AdminDomainRef)input.readObject();
        indexerSet = (IndexerSet)input.readObject();
        inheritedDomain = input.readBoolean();
        return true;
    }

    protected boolean readVersion(Minutes thisObject, ObjectInput input, long readSerialVersionUID, boolean noArgConstruction, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        if(EXTERNALIZATION_VERSION_UID == readSerialVersionUID)
            return readVersion_4372343107136638770L(input, readSerialVersionUID, calledFromSuper);
        if(EXTERNALIZATION_VERSION_UID == readSerialVersionUID)
            return ((Minutes)this).readVersion_4372343107136638770L(input, readSerialVersionUID, calledFromSuper);
        // Markers other than the current one go to readOldVersion, whose result is returned as the
        // construction flag.
        boolean constructed = readOldVersion(input, readSerialVersionUID, noArgConstruction, calledFromSuper);
        // an object read from an older stream version is to be stored again in the current form
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return constructed;
    }

    protected boolean super_readVersion_Minutes(_Minutes thisObject, ObjectInput input, long readSerialVersionUID, boolean noArgConstruction, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        // Hands dispatch to the superclass's own version reader with the same arguments.
        return super.readVersion(thisObject, input, readSerialVersionUID, noArgConstruction, calledFromSuper);
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean noArgConstruction, boolean calledFromSuper)
        throws IOException, ClassNotFoundException
    {
        // The message carries both markers, so a stream written with marker 5 reports 5 beside the
        // local value.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
