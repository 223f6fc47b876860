/*
 * A link whose role A is a ClientCacheState and whose role B is an EPMDocument; storing the roles
 * is left to ForeignKeyLink. Stream serialization writes a version number ahead of the parent's
 * data. On reading, a matching number goes to readVersion2454203546147727912L, and any other
 * number goes to readOldVersion, which throws. The datastore read and write only delegate to the
 * parent.
 */
package wt.epm.workspaces;

import wt.epm.EPMDocument;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

abstract public class _DocumentToCacheState extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	/**
	 * Names the concrete DocumentToCacheState class, so getConceptualClassname and the
	 * introspection lookups report that class rather than this abstract one.
	 */
	static final String CLASSNAME = wt.epm.workspaces.DocumentToCacheState.class.getName();
	public static final String CACHE_STATE_ROLE = "cacheState";
	public static final String DOCUMENT_ROLE = "document";
	
	public ClientCacheState getCacheState() {
		// Role A is cast to ClientCacheState; if role A holds another type, the cast throws
		// ClassCastException.
		return (ClientCacheState)getRoleAObject();
	}
	
	protected void setCacheState(ClientCacheState cacheState) throws WTPropertyVetoException
	{
		setRoleAObject(cacheState);
	}
	
	public EPMDocument getDocument() {
		// Role B is cast to EPMDocument in the same way.
		return (EPMDocument)getRoleBObject();
	}
	
	protected void setDocument(EPMDocument document) throws WTPropertyVetoException
	{
		setRoleBObject(document);
	}
	
	
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	/**
	 * If introspection fails, the part after the last dot is used, giving "DocumentToCacheState".
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	
	/**
	 * Written ahead of everything else by writeExternal and compared by readVersion; an object
	 * stored with any other value cannot be read by this class.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
	
	
	public void writeExternal(java.io.ObjectOutput output)
	throws java.io.IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		
		super.writeExternal(output);
	}
	
	
	/**
	 * Lets a subclass that overrides writeExternal still reach ForeignKeyLink's stream form
	 * directly, without the version number.
	 */
	protected void super_writeExternal_DocumentToCacheState(java.io.ObjectOutput output)
	throws java.io.IOException {
		super.writeExternal(output);
	}
	
	
	public void readExternal(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		// The version must be read first, matching the order in which writeExternal wrote it.
		long readSerialVersionUID = input.readLong();
		
		readVersion((DocumentToCacheState) this, input, readSerialVersionUID, false, false);
	}
	
	protected void super_readExternal_DocumentToCacheState(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		super.readExternal(input);
	}
	
	
	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc output)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		super.writeExternal(output);
		
		
	}
	
	
	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc input)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		super.readExternal(input);
		
		
	}
	
	/**
	 * When bogus is set, the parent's data is not read from the stream; the method always returns
	 * true.
	 */
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerialVersionUID, boolean bogus) 
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		if (!bogus)
		{
			
			super.readExternal(input);
			
		}
		
		return true;
	}
	
	protected boolean readVersion(DocumentToCacheState _this, java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean bogus)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, readSerialVersionUID, bogus);
		} else {
			
			
			boolean oldVersion = readOldVersion(input, readSerialVersionUID, hasVersion, bogus);
			
			// Reached only if readOldVersion is overridden to return instead of throwing; a read
			// through PDSObjectInput then flags the stored blob to be rewritten in the current
			// form.
			if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return oldVersion;
		}
	}
	
	protected boolean super_readVersion_DocumentToCacheState(_DocumentToCacheState _this, java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean bogus)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(_this, input, readSerialVersionUID, hasVersion, bogus);
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean bogus)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// The message gives both the version found in the stream and the local version.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + readSerialVersionUID + " " + "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
}
