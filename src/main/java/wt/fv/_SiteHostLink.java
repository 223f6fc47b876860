/*
 * An abstract link that ties an FvHost (role A) to a Site (role B) on top of ForeignKeyLink,
 * reports its type through introspection, and versions its serialized form. writeExternal writes
 * EXTERNALIZATION_VERSION_UID before the parent's data, and readExternal reads that long first.
 * readVersion then reads the parent's data when the value matches, and otherwise hands off to
 * readOldVersion, which throws InvalidClassException. The persistent-store read and write pass
 * straight to the parent without any version marker.
 */
package wt.fv;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;

/**
 * A mapping of sites to hosts.
 **/

public abstract class _SiteHostLink extends wt.fc.ForeignKeyLink 
					implements java.io.Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.fv.fvResource";
	/**
	 * Holds the name of the concrete SiteHostLink subclass, not this abstract class, so
	 * getConceptualClassname and getClassInfo look up that type.
	 */
	static final String CLASSNAME = SiteHostLink.class.getName();

	public static final String HOST_ROLE = "host";

	public static final String SITE_ROLE = "site";

	public FvHost getHost() {
		// The host is whatever object sits in role A, cast to FvHost.
		return  ( FvHost ) getRoleAObject();
	
	}

	public void setHost(FvHost host) throws wt.util.WTPropertyVetoException {
		setRoleAObject(host);
	}

	public wt.intersvrcom.Site getSite() {
		return  ( wt.intersvrcom.Site ) getRoleBObject();
	
	}

	public void setSite(wt.intersvrcom.Site site) throws wt.util.WTPropertyVetoException {
		setRoleBObject(site);
	}

	/**
	*
	* Method to get the conceptual classname.
	**/
	public String getConceptualClassname()
	{
        return CLASSNAME;   
	}
	
	/**
    * Get the ClassInfo Object associated with this persistable object.
    * @return ClassInfo of this object.
    * @throws wt.introspection.WTIntrospectionException
    **/
	public ClassInfo getClassInfo()
			throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
     * Obtain a string representation of the Class type for this persistable class.
     * @return String representation of the persistable objects class type.
    **/
	public java.lang.String getType()
	{
		try{
        	// If introspection fails, the type falls back to the last dotted segment of the class
        	// name, so wt.fv.SiteHostLink yields SiteHostLink.
        	return getClassInfo().getDisplayName();
		}catch (WTIntrospectionException e)
		{
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }    
	}
	
	@Override
	 public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// The version long must come before the parent's data, because readExternal reads it first
		// to choose how to decode the rest.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_SiteHostLink(java.io.ObjectOutput output)
		throws java.io.IOException
	{
			super.writeExternal(output);
		
	}

	@Override
	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long serialForm = input.readLong();
		// Both flags are false, so a matching version reads the parent's fields through
		// readVersion2454203546147727912L.
		readVersion((SiteHostLink) this,input, serialForm, false, false);
	}

	protected void super_readExternal_SiteHostLink(java.io.ObjectInput input)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
			super.readExternal(input);
		
	}
	
	@Override
	public void writeExternal( wt.pds.PersistentStoreIfc ps)
		throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.writeExternal(ps);
	}

	@Override
	public void readExternal( wt.pds.PersistentRetrieveIfc pr)
		throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal(pr);
	}

	/**
	 * A stream carrying any other number is routed to readOldVersion instead of being read as the
	 * current form.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	 boolean readVersion2454203546147727912L(java.io.ObjectInput input, long serialForm, boolean providerClass_SiteHostLink)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{

		// When the provider-class flag is true, the parent's data is not read here.
		if ( ! providerClass_SiteHostLink)
		{
			super.readExternal(input);
		}

		return true;
	}

	protected boolean super_readVersion_SiteHostLink(_SiteHostLink obj, java.io.ObjectInput input, long serialForm,  boolean isExtended, boolean providerClass_SiteHostLink)
			throws java.io.IOException, java.lang.ClassNotFoundException
	{
		return super.readVersion(obj, input, serialForm, isExtended, providerClass_SiteHostLink);
	}

	protected boolean readVersion(SiteHostLink obj, java.io.ObjectInput input, long serialForm,  boolean isExtended, boolean providerClass_SiteHostLink)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		if ( serialForm == EXTERNALIZATION_VERSION_UID )
		{
			return readVersion2454203546147727912L(input, serialForm, providerClass_SiteHostLink);
		}

		boolean externalizationSuccess = readOldVersion(input, serialForm, isExtended, providerClass_SiteHostLink);
		// For input read from the persistent store, a rewrite of the stored blob in the current
		// form is requested after an older version is read.
		if (input instanceof wt.pds.PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return externalizationSuccess;
	}

	boolean readOldVersion(java.io.ObjectInput input, long serialForm, boolean isExtended, boolean providerClass_SiteHostLink)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// The message includes both the stream's version number and the local one.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+serialForm+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
