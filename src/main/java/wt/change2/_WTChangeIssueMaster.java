/*
 * Holds the organization and container references of a change-issue master, checks them on every
 * set, and writes and reads them in both the stream and the database forms of externalization.
 * Each setter runs its validator first and assigns only if no WTPropertyVetoException is thrown,
 * so a rejected value leaves the field unchanged. The derived getters (organization identifier,
 * coding system, names) turn a null anywhere in their call chain into a null result. Stream
 * externalization writes a version long, then the superclass state, then containerReference and
 * organizationReference, and reading must take them in that same order.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.UniquelyIdentified;
import wt.fc.fcResource;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.OrganizationOwnedMaster;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.vc.Mastered;

public abstract class _WTChangeIssueMaster extends ChangeConcernMaster implements UniquelyIdentified, OrganizationOwnedMaster, WTContained, WTContainedIdentified, Mastered, Federatable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.change2.change2Resource";
    static final String CLASSNAME = WTChangeIssueMaster.class.getName();
    /**
     * Owning organization, held as a principal reference; organizationReferenceValidate rejects
     * null.
     */
    wt.org.WTPrincipalReference organizationReference;
    wt.inf.container.WTContainerRef containerReference;
    /**
     * Written first by writeExternal(ObjectOutput) and compared by readVersion on read; any other
     * value in the stream makes reading fail with InvalidClassException.
     */
    public final static long EXTERNALIZATION_VERSION_UID = 5999958889036983758L;
        public wt.org.WTPrincipalReference getOrganizationReference()
	{
		return organizationReference;
	}

	/**
	 * Sets the reference to the organization that owns this object.
	 *
	 * @param _organizationReference  the new principal reference
	 **/
	public void setOrganizationReference( wt.org.WTPrincipalReference _organizationReference ) throws wt.util.WTPropertyVetoException 
	{
		// Validation comes before the assignment, so a veto leaves the previous
		// organizationReference in place.
		organizationReferenceValidate(_organizationReference);	
		this.organizationReference = _organizationReference;
	}


	 void organizationReferenceValidate(wt.org.WTPrincipalReference _organizationReference) 
		throws wt.util.WTPropertyVetoException
	{
		// The identity check runs before the null check, so an object whose identity cannot change
		// rejects every value, including a valid one, with IDENTITY_NOT_CHANGEABLE.
		if( !wt.fc.IdentityHelper.isChangeable(this) )
		{
			Object[] args2 = { new PropertyDisplayName(CLASSNAME,"organizationReference")};
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
								  fcResource.IDENTITY_NOT_CHANGEABLE,
								  args2,
								  new PropertyChangeEvent(this,
											  "organizationReference",
											   organizationReference,
											   _organizationReference));
		}

		 /** validation methods for RequiredReference **/
		 if (_organizationReference == null)
		 {
		      // Null is vetoed with fcResource.NULL_VALUE, whereas the container validator uses
		      // introspectionResource.REQUIRED_ATTRIBUTE for the same case.
		      Object[] args = { new PropertyDisplayName(CLASSNAME,"organizationReference")};
		      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",fcResource.NULL_VALUE,args,
							     new PropertyChangeEvent(this,
										     "organizationReference",
										     organizationReference,
										     _organizationReference));
		 }

	}



	public java.lang.String getOrganizationUniqueIdentifier() 
	{
		String retValue	= null;
		// A NullPointerException from any link in the chain (no organization, or no identifier) is
		// caught and yields null instead of an exception.
		try
		{			
			retValue = getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		}
		catch ( NullPointerException npe )
		{
			retValue = null;			
		}

		return retValue;
	}

	


	public java.lang.String getOrganizationCodingSystem() 
	{
		String retValue	= null;
		try
		{			
			retValue = getOrganization().getOrganizationIdentifier().getCodingSystem();
		}
		catch ( NullPointerException npe )
		{
			retValue = null;			
		}

		return retValue;
	}

	


	public java.lang.String getOrganizationName() 
	{
		String retValue	= null;
		try
		{			
			// Reads the name from the reference itself without resolving the organization object;
			// a null reference gives null through the catch.
			retValue = getOrganizationReference().getName();
		}
		catch ( NullPointerException npe )
		{
			retValue = null;			
		}

		return retValue;
	}

	


	public java.lang.String getContainerName() 
	{
		String retValue	= null;
		try
		{			
			retValue = getContainerReference().getName();
		}
		catch ( NullPointerException npe )
		{
			retValue = null;			
		}

		return retValue;
	}

	



	
	

	public wt.inf.container.WTContainer getContainer()
	{
		// Returns null when no reference is set; otherwise resolves the reference with getObject
		// and casts the result to WTContainer.
		return this.containerReference != null ? (wt.inf.container.WTContainer)this.containerReference.getObject() : null;
	}


	public wt.inf.container.WTContainerRef getContainerReference()
	{
		return this.containerReference;
	}

	/**
	 * Sets the container of this object.
	 * @param _container  new container
	 * @exception WTPropertyVetoException
	 **/
	public void setContainer( wt.inf.container.WTContainer _container ) throws wt.util.WTPropertyVetoException,wt.util.WTException  {
		// A null container is passed on as a null reference, which containerReferenceValidate then
		// vetoes as a missing required attribute.
		setContainerReference(_container == null? null: wt.inf.container.WTContainerRef.newWTContainerRef(_container));
	}


	/**
	 * Sets the reference to the container of this object.
	 *
	 * @param _containerReference  the new container reference
	 **/
	public void setContainerReference( wt.inf.container.WTContainerRef _containerReference )
		throws wt.util.WTPropertyVetoException
	{
		 // Validation must succeed before the field changes; any veto propagates to the caller,
		 // and setContainer receives it too.
		 containerReferenceValidate(_containerReference);

		 this.containerReference = _containerReference;
	}


     void containerReferenceValidate(wt.inf.container.WTContainerRef _containerReference) 
		throws wt.util.WTPropertyVetoException
		 {
			// As with the organization, a non-changeable identity is reported before the value is
			// checked at all.
			if( !wt.fc.IdentityHelper.isChangeable(this) )
			{
				Object[] args2 = { new PropertyDisplayName(CLASSNAME,"containerReference")};
				throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
								  fcResource.IDENTITY_NOT_CHANGEABLE,
								  args2,
								  new PropertyChangeEvent(this,
											  "containerReference",
											   containerReference,
											   _containerReference));
			}

			 /** validation methods for RequiredReference **/
			 if (_containerReference == null || _containerReference.getReferencedClass() == null)
			 {
			      // Covers both a null reference and one whose referenced class is null; either
			      // counts as a missing required attribute.
			      Object[] args = { new PropertyDisplayName(CLASSNAME,"containerReference")};
			      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.REQUIRED_ATTRIBUTE,args,
								     new PropertyChangeEvent(this,
											     "containerReference",
											     containerReference,
											     _containerReference));
			 }
			 if (_containerReference != null && _containerReference.getReferencedClass() != null)
			 {
			     // Rejects a reference whose referenced class is not WTContainer or a subtype,
			     // reporting WRONG_TYPE with "WTContainerRef" as the expected type.
			     if ( ! wt.inf.container.WTContainer.class.isAssignableFrom(_containerReference.getReferencedClass()))
			     {
				  Object[]  args = { new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef" };
				  throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,args,
								    new PropertyChangeEvent(this,
											    "containerReference",
											    containerReference,
											    _containerReference));
			     }
			 }

		 }


	


	public String getConceptualClassname(){
            return CLASSNAME;
        }

        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

        public String getType() {
            try {
                return getClassInfo().getDisplayName();
            } catch (WTIntrospectionException e) {
                // If introspection fails, the type falls back to WTStringUtilities.tail applied to
                // the conceptual class name with '.' as the separator, so getType never throws.
                return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
            }
        }
	public void writeExternal(ObjectOutput output) throws IOException 
	{
		// The version goes first so that readExternal can read it before anything else and choose
		// how to parse the rest.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(containerReference);
		output.writeObject(organizationReference);
	}

	protected void super_writeExternal_WTChangeIssueMaster(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// Calls readVersion with passThru and skipUpdate both false, so the superclass state is
		// read from the stream before the two references.
		readVersion((WTChangeIssueMaster)this,input, version,false,false);
	}

	protected void super_readExternal_WTChangeIssueMaster(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}





	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		// Database form stores each reference under its attribute name with its declared class;
		// readExternal below reads them back by the same names.
		output.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
		output.writeObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class, true);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
		organizationReference = (wt.org.WTPrincipalReference)input.readObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class, true);
	}
	
	boolean readVersion5999958889036983758L(ObjectInput input, long version,boolean passThru) throws IOException, ClassNotFoundException 
	{
		if(!passThru)
		{
			super.readExternal(input);
		}
		// Must match the writeExternal order exactly: containerReference first, then
		// organizationReference.
		containerReference = (wt.inf.container.WTContainerRef)input.readObject();
		organizationReference = (wt.org.WTPrincipalReference)input.readObject();
		return true;
	}
	
	protected boolean readVersion(WTChangeIssueMaster thisObj, ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{
		boolean updateNeeded = false;
		// Only the current version is parsed here; skipUpdate is forwarded as the passThru flag,
		// which decides whether superclass state is read.
		if(version==EXTERNALIZATION_VERSION_UID)
		{
			return readVersion5999958889036983758L(input,version,skipUpdate);
		}
		else
		{
			// Any other version goes to readOldVersion, which throws InvalidClassException here.
			updateNeeded = readOldVersion(input,  version, passThru,skipUpdate);
		}
		if(input instanceof wt.pds.PDSObjectInput)
		{
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return updateNeeded;
	}
	
    protected boolean super_readVersion_WTChangeIssueMaster(_WTChangeIssueMaster thisObj,ObjectInput input,  long version , boolean passThru ,boolean saveEvolvableBlob)  throws java.io.IOException, ClassNotFoundException 
	{
		return super.readVersion(thisObj,input,  version , passThru,saveEvolvableBlob);
	}
	
	
	boolean readOldVersion(ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{

		// The message contains both the stream's version and the local one, so a mismatch can be
		// diagnosed from the exception alone.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    
	}

}
