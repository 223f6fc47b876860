package wt.intersvrcom;

/**
 * Link associating an abstract site (role A) with a repository (role B).
 */

public abstract class _SiteRepository extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
	static final long serialVersionUID = 1;
	// resource bundle for messages
	static final String RESOURCE = "wt.intersvrcom.intersvrcomResource";
	// class name for strings
	static final String CLASSNAME = SiteRepository.class.getName();
	/**
	 * Role A of relationship.
	 **/
	public final static String ABSTRACT_SITE_ROLE = "theAbstractSite";
	/**
	 * Role B of relationship.
	 **/
	public final static String REPOSITORY_ROLE = "theRepository";

	public final static long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public wt.intersvrcom.AbstractSite getAbstractSite() {
		return (AbstractSite) getRoleAObject();
	}

	public void setAbstractSite(wt.intersvrcom.AbstractSite roleAObject) throws wt.util.WTPropertyVetoException {
		setRoleAObject((AbstractSite) roleAObject);
	}

	public wt.ufid.Repository getRepository() {
		return (wt.ufid.Repository) getRoleBObject();
	}

	public void setRepository(wt.ufid.Repository roleBObject) throws wt.util.WTPropertyVetoException {
		setRoleBObject((wt.ufid.Repository) roleBObject);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	// Return a decent printable name for instances of this class
	@Override
	public String getType() {
		// try using introspector
		try {
			return getClassInfo().getDisplayName();
		}
		// if not in the introspector ...
		catch (wt.introspection.WTIntrospectionException ite) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// simple implementation - write the file with non-null version
		output.writeLong(_SiteRepository.EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	// NOTE: This exists to allow subclasses to call super.super.writeExternal
	protected void super_writeExternal_SiteRepository(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long version = input.readLong();

		readVersion((SiteRepository) this, input, version, false, false);
	}

	// NOTE: This exists to allow subclasses to call super.super.readExternal
	protected void super_readExternal_SiteRepository(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(store);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
	}

	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean setUninitialized)
			throws java.io.IOException, ClassNotFoundException {

		boolean result = true;

		if (!setUninitialized) {
			super.readExternal(input);
		}

		return result;
	} // end method: readVersion2454203546147727912L

	protected boolean readVersion(SiteRepository roleA, java.io.ObjectInput input, long version, boolean cached, boolean setUninitialized)
			throws java.io.IOException, ClassNotFoundException {
		boolean needToRewriteAsNewFormat = false;
		if (version == _SiteRepository.EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, version, setUninitialized);
		}
		else {
			needToRewriteAsNewFormat = readOldVersion(input, version, cached, setUninitialized);

			// an older format was read from a blob, so ask for it to be rewritten
			if (input instanceof wt.pds.PDSObjectInput)
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return needToRewriteAsNewFormat;
		}
	}

	// NOTE: This exists to allow subclasses to call super.super.readVersion
	protected boolean super_readVersion_SiteRepository(_SiteRepository roleA, java.io.ObjectInput input, long version, boolean cached,
			boolean setUninitialized) throws java.io.IOException, ClassNotFoundException {
		return super.readVersion(roleA, input, version, cached, setUninitialized);
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean cached, boolean setUninitialized)
			throws java.io.IOException, ClassNotFoundException {
		// completely unrecognized format
		{
			throw new java.io.InvalidClassException(CLASSNAME, ("Local class not compatible: " + "stream classdesc " + "externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + _SiteRepository.EXTERNALIZATION_VERSION_UID));
		}
	} // end method: readOldVersion

} // end of abstract class: _SiteRepository
