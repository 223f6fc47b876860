/*
 * Holds a master object's organization and container references and carries them through two
 * serialization paths. Each setter runs a validator first, so a vetoed value leaves the field as
 * it was. The stream path writes a version long, then the parent's state, then the two references,
 * and reading dispatches on that long through readVersion. The persistent-store path stores and
 * retrieves the same two references by attribute name after the parent's state. The name and type
 * getters look up class info through the introspector, keyed by CLASSNAME.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.UniquelyIdentified;
import wt.fc.fcResource;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

public abstract class _WTChangeActivity2Master
		extends ChangeActivity2Master
		implements UniquelyIdentified, OrganizationOwnedMaster, WTContained, WTContainedIdentified, Mastered, Federatable, Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	/**
	 * Names the concrete WTChangeActivity2Master subclass, not this abstract class, so
	 * getConceptualClassname, introspection, veto display names and the version-mismatch message
	 * all report that subclass.
	 */
	static final String CLASSNAME = WTChangeActivity2Master.class.getName();
	/**
	 * Set only through a validator that rejects null, but it stays null until it is set or read
	 * back.
	 */
	WTPrincipalReference organizationReference;
	/**
	 * The setter accepts only a non-null reference whose referenced class is WTContainer or a
	 * subtype of it.
	 */
	WTContainerRef containerReference;
	public WTPrincipalReference getOrganizationReference()
	{
		return organizationReference;
	}
		/**
		 * Validation may throw WTPropertyVetoException, and then the assignment below is skipped
		 * and the old reference stays.
		 */
		public void setOrganizationReference(WTPrincipalReference _organizationReference)
			throws WTPropertyVetoException
		{
			organizationReferenceValidate(_organizationReference);
			this.organizationReference = _organizationReference;
		}
void organizationReferenceValidate(WTPrincipalReference _organizationReference)
		throws WTPropertyVetoException
	{
		// Changeability is checked before nullness, so on an unchangeable identity even a null
		// argument gets IDENTITY_NOT_CHANGEABLE rather than NULL_VALUE; each veto event carries
		// the old and the proposed value.
		if (!IdentityHelper.isChangeable( this )) {
			throw new WTPropertyVetoException( "wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] {
						new PropertyDisplayName(CLASSNAME,
							"organizationReference")
					},
					new PropertyChangeEvent(this,
						"organizationReference",
						organizationReference,
						_organizationReference) );
		}
		if (_organizationReference == null)
		{
			throw new WTPropertyVetoException( "wt.fc.fcResource",
					fcResource.NULL_VALUE,
					new Object[] {
						new PropertyDisplayName(CLASSNAME,
							"organizationReference")
					},
					new PropertyChangeEvent(this,
						"organizationReference",
						organizationReference,
						_organizationReference) );
		}
	}
/**
 * Walks from the organization to its identifier to the unique identifier. A NullPointerException
 * anywhere in that chain is caught and returned as null, and the three getters below use the same
 * pattern.
 */
public String getOrganizationUniqueIdentifier()
	{
		try
		{
			return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		}
		catch (NullPointerException e)
		{
			return ((String) (null));
		}
	}
	public String getOrganizationCodingSystem()
	{
		try
		{
			return getOrganization().getOrganizationIdentifier().getCodingSystem();
		}
		catch (NullPointerException e)
		{
			return ((String) (null));
		}
	}
	public String getOrganizationName()
	{
		try
		{
			return getOrganizationReference().getName();
		}
		catch (NullPointerException e)
		{
			return ((String) (null));
		}
	}
	public String getContainerName()
	{
		try
		{
			return getContainerReference().getName();
		}
		catch (NullPointerException e)
		{
			return ((String) (null));
		}
	}
	/**
	 * Returns null when no reference is held; otherwise it resolves the reference through
	 * getObject and casts the result to WTContainer.
	 */
	public WTContainer getContainer()
	{
		return (containerReference != null) ? (WTContainer)containerReference.getObject() : null;
	}
	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}
	/**
	 * A non-null container is wrapped in a new reference, which may throw WTException. Null passes
	 * through as a null reference, which the validator vetoes, so setContainer(null) never clears
	 * the field.
	 */
	public void setContainer(WTContainer container)
			throws WTPropertyVetoException, WTException
		{
			setContainerReference((container == null) ? null : WTContainerRef.newWTContainerRef(container));
		}
		public void setContainerReference(WTContainerRef _containerReference)
			throws WTPropertyVetoException
		{
			containerReferenceValidate(_containerReference);

			this.containerReference = _containerReference;
		}
	void containerReferenceValidate(WTContainerRef _containerReference)
		throws WTPropertyVetoException
	{
		if (!IdentityHelper.isChangeable(this))
		{
			throw new WTPropertyVetoException("wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference", containerReference, _containerReference));
		}
		// A reference whose referenced class is null counts as missing, just like a null
		// reference; both get REQUIRED_ATTRIBUTE.
		if ((_containerReference == null) || (_containerReference.getReferencedClass() == null))
		{
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					introspectionResource.REQUIRED_ATTRIBUTE,
					new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference",
							containerReference,
							_containerReference));
		}
		// Example: a reference whose referenced class is not WTContainer or a subtype of it gets
		// WRONG_TYPE, with "WTContainerRef" as the expected type.
		if ((_containerReference != null) && (_containerReference.getReferencedClass() != null))
		{
			if ((_containerReference != null) && 
					(_containerReference.
					getReferencedClass() != null) && 
					(!(WTContainer.class.
					isAssignableFrom(_containerReference.
					getReferencedClass()))))
			{
				throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						introspectionResource.WRONG_TYPE,
						new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"),
							"WTContainerRef" },
						new PropertyChangeEvent(this, "containerReference",
								containerReference,
								_containerReference));
			}
		}
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	public ClassInfo getClassInfo()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}
	/**
	 * Prefers the introspected display name; if the class-info lookup throws, it falls back to
	 * WTStringUtilities.tail of the conceptual class name on '.'.
	 */
	public String getType()
	{
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
			return WTStringUtilities.tail( this.getConceptualClassname(), '.' );
		}
	}
	/**
	 * Written as the first long of the stream form and compared on read to pick a reader, so the
	 * field order in writeExternal and in the matching reader must stay in step for this value.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -5152328251299970279L;
/**
 * The order is version, parent state, containerReference, organizationReference, and
 * readVersion_5152328251299970279L reads the same sequence.
 */
public void writeExternal(java.io.ObjectOutput output)
		throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(containerReference);
		output.writeObject(organizationReference);
	}
	/**
	 * Lets subclasses call the parent's writeExternal directly, bypassing this class's version
	 * header and references.
	 */
	protected void super_writeExternal_WTChangeActivity2Master(ObjectOutput output)
			throws IOException
		{
			super.writeExternal(output);
		}
	/**
	 * Consumes the version long that writeExternal wrote first, then hands off with both flags
	 * false, so the parent state is read too.
	 */
	public void readExternal(java.io.ObjectInput input)
			throws java.io.IOException, java.lang.ClassNotFoundException
		{
			long version = input.readLong();
			readVersion((WTChangeActivity2Master) this, input, version, false, false);
		}
	protected void super_readExternal_WTChangeActivity2Master(ObjectInput input)
			throws IOException, ClassNotFoundException
		{
			super.readExternal(input);
		}
	/**
	 * The persistent-store form has no version long. After the parent's state it stores each
	 * reference under an attribute name, and readExternal(PersistentRetrieveIfc) must use the same
	 * names and classes.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc output)
			throws java.sql.SQLException, wt.pom.DatastoreException
		{
			super.writeExternal(output);
			output.writeObject("containerReference",
					containerReference,
					WTContainerRef.class,
					true);
			output.writeObject("organizationReference",
					organizationReference,
					WTPrincipalReference.class,
					true);
		}
	/**
	 * Passes each field's current value along with its name and class, and assigns whatever the
	 * input returns.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc input)
			throws java.sql.SQLException, wt.pom.DatastoreException
		{
			super.readExternal(input);
			containerReference = (WTContainerRef) input.readObject("containerReference",
					containerReference,
					WTContainerRef.class,
					true);
			organizationReference = (WTPrincipalReference) input.readObject("organizationReference",
					organizationReference,
					WTPrincipalReference.class,
					true);
		}
	/**
	 * Reader for the current version. Unless superCalled says the parent state was already
	 * consumed, it reads that state first, then casts the next two stream objects to the reference
	 * types; an object of another type fails with ClassCastException.
	 */
	boolean readVersion_5152328251299970279L(ObjectInput input, 
                                             long version, 
                                             boolean superCalled) throws java.io.IOException, 
                                                                         java.lang.ClassNotFoundException
	{
		if (!superCalled)
		{
			super.readExternal(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		organizationReference = (WTPrincipalReference) input.readObject();
		return true;
	}

	/**
	 * A matching version reads the current layout. Any other version goes to readOldVersion, and
	 * only if that returns and the input is a PDSObjectInput is a rewrite of the stored blob
	 * requested.
	 */
	protected boolean readVersion(WTChangeActivity2Master thisObj, 
                                  ObjectInput input, 
                                  long version, 
                                  boolean superDone, 
                                  boolean superCalled) throws IOException, 
                                                              ClassNotFoundException
	{
		int methodCount = 1;
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_5152328251299970279L(input, version, superCalled);
		boolean superRead = readOldVersion(input, version, superDone, superCalled);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return superRead;
	}
	/**
	 * Exposes the parent's readVersion to subclasses that need to skip this class's dispatch.
	 */
	protected boolean super_readVersion_WTChangeActivity2Master(_WTChangeActivity2Master thisObj, 
                                  ObjectInput input, 
                                  long version, 
                                  boolean superDone, 
                                  boolean superCalled) throws IOException, 
                                                              ClassNotFoundException
	{
		return super.readVersion(thisObj, input, version, superDone, superCalled);
	}
	/**
	 * As written here, rejects every non-current version with InvalidClassException, whose message
	 * holds both the stream value and the local value.
	 */
	boolean readOldVersion(java.io.ObjectInput input, 
                           long version, 
                           boolean superDone, 
                           boolean done) throws java.io.IOException, 
                                                java.lang.ClassNotFoundException
	{
		throw new java.io.InvalidClassException(CLASSNAME,
				(new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").
				append(version).
				append(" local class externalizationVersionUID=").
				append(EXTERNALIZATION_VERSION_UID).
				toString());
	}
}
