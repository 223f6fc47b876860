/*
 * Associates an ElementImportInfo (role A) with an ImportSession (role B), giving typed accessors
 * over the generic role slots, a type name taken from introspection, and versioned
 * externalization. writeExternal puts EXTERNALIZATION_VERSION_UID ahead of the superclass state.
 * readExternal reads that long first and passes it to readVersion. On a match, readVersion reads
 * the superclass state. On any other value it goes to readOldVersion, which throws
 * InvalidClassException. The persistent-store read and write methods delegate straight to the
 * superclass.
 */
package wt.ixb.conflictFramework;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

/**
 * This is a generated superclass for storing a new <code>wt.fc.ForeignKeyLink</code>:
 * 
 * "wt.ixb.conflictFramework.ElementImportInfoImportSession" with Role Name "elementImportInfo" referring to "wt.ixb.conflictFramework.ElementImportInfo"  and Role Name "importSession" referring to "wt.ixb.conflictFramework.ImportSession" .
 * 
 */

public abstract class _ElementImportInfoImportSession
	extends wt.fc.ForeignKeyLink
	implements java.io.Externalizable
{

	static final String RESOURCE = "wt.ixb.conflictFramework.conflictFrameworkResource";
	/**
	 * Built from the concrete subclass rather than this abstract class, so getConceptualClassname
	 * and the introspection lookups report the subclass name.
	 */
	static final String CLASSNAME = ElementImportInfoImportSession.class.getName();
	static final long serialVersionUID = 1L;
	
	public static final String ELEMENT_IMPORT_INFO_ROLE = ("elementImportInfo");

	public static final java.lang.String IMPORT_SESSION_ROLE = ("importSession");

	/**
	 * The cast throws ClassCastException if something other than an ElementImportInfo was stored
	 * in role A through the generic role setter.
	 */
	public ElementImportInfo getElementImportInfo() {
		return (ElementImportInfo) getRoleAObject();
	}
	public void setElementImportInfo(ElementImportInfo elementImportInfo)    throws WTPropertyVetoException {
		setRoleAObject(elementImportInfo);
	}

	/**
	 * Role B holds the session; the cast fails in the same way if role B holds another type.
	 */
	public ImportSession getImportSession() {
			return (ImportSession) getRoleBObject();
	}
	public void setImportSession(ImportSession importSession) throws WTPropertyVetoException {
			setRoleBObject(importSession);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
		throws wt.introspection.WTIntrospectionException
	{
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {
		try {
			// getType prefers the introspected display name. If introspection fails it uses the
			// last dot-separated segment, so
			// "wt.ixb.conflictFramework.ElementImportInfoImportSession" yields
			// "ElementImportInfoImportSession".
			return getClassInfo().getDisplayName();
		}
		catch(wt.introspection.WTIntrospectionException wte) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	}

	/**
	 * Written as the first long of every externalized stream and compared on read to choose the
	 * decoding path. Changing it makes streams written under the old value fail in readOldVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		// The UID must come before the superclass data, because readExternal consumes one long
		// before anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Lets a subclass write the superclass state without the UID prefix.
	 */
	protected void super_writeExternal_ElementImportInfoImportSession(java.io.ObjectOutput output)
		throws java.io.IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		long readExternalizationVersionUID = input.readLong();

		 boolean fastTrackOn = false;
		// fastTrackOn is always false here and goes in as masked; adhoc_indicator is false, so a
		// matching UID always leads to the superclass state being read.
		readVersion((ElementImportInfoImportSession) this, input, readExternalizationVersionUID, fastTrackOn, false);
	}

	protected void super_readExternal_ElementImportInfoImportSession(java.io.ObjectInput input)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		super.readExternal(input);
	}

	public void writeExternal(wt.pds.PersistentStoreIfc store)
		throws java.sql.SQLException,
		wt.pom.DatastoreException
	{
		super.writeExternal(store);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve)
		throws java.sql.SQLException,
		wt.pom.DatastoreException
	{
		super.readExternal(retrieve);
	}

	// "wt.ixb.conflictFramework.ElementImportInfoImportSession" readVersion starts here.
	boolean readVersion2454203546147727912L(java.io.ObjectInput input,long readExternalizationVersionUID, boolean adhoc_indicator)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		 // When adhoc_indicator is true, nothing beyond the UID is consumed, yet true is still
		 // returned.
		 if(!adhoc_indicator) {
			super.readExternal(input);
		 }
		 return true;
	}

	protected boolean readVersion(ElementImportInfoImportSession currentThingy,java.io.ObjectInput input,long readExternalizationVersionUID, boolean masked, boolean adhoc_indicator)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input,readExternalizationVersionUID,adhoc_indicator);
		}
		// readOldVersion always throws, so for a mismatched UID the InvalidClassException
		// propagates out of readVersion.
		boolean resaveRequested = readOldVersion(input,readExternalizationVersionUID, masked, adhoc_indicator);
		if (input instanceof PDSObjectInput)
		         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return resaveRequested;
	}

	protected boolean super_readVersion_ElementImportInfoImportSession(_ElementImportInfoImportSession currentThingy,java.io.ObjectInput input,long readExternalizationVersionUID, boolean masked, boolean adhoc_indicator)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		return super.readVersion(currentThingy,input,readExternalizationVersionUID,masked,adhoc_indicator);
	}

	boolean readOldVersion(java.io.ObjectInput input,long readExternalizationVersionUID, boolean masked, boolean adhoc_indicator)
		throws java.io.IOException,
		java.lang.ClassNotFoundException
	{
		// The message carries both UIDs, for example "stream classdesc externalizationVersionUID=5
		// local class externalizationVersionUID=2454203546147727912".
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: " +
			"stream classdesc externalizationVersionUID="+readExternalizationVersionUID+
			" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}
}
