package wt.change2;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;

/**
 * Link that exposes its role B object as the ChangeProposal iteration. It adds no fields, so its
 * stream form is the version stamp followed by the superclass contents.
 */
public abstract class _ChangeProposalIteration extends ForeignKeyLink implements Externalizable {
	static final long	    serialVersionUID	                 = 1L;

	static final String	    RESOURCE	                         = "wt.change2.change2Resource";

	/**
	 * Names the concrete subclass rather than this abstract class, so introspection and getType
	 * resolve against ChangeProposalIteration.
	 */
	static final String	    CLASSNAME	                         = ChangeProposalIteration.class.getName();
	public static final String	MASTER_ROLE	                         = "master";
	public static final String	ITERATION_ROLE	                     = "iteration";

	public ChangeProposal getIteration() {
		// Throws ClassCastException if role B holds anything other than a ChangeProposal.
		return (ChangeProposal) getRoleBObject();
	}

	protected void setIteration(ChangeProposal changeproposal) throws wt.util.WTPropertyVetoException {
		setRoleBObject(changeproposal);
	}

	/**
	 * Gets the concrete classname of this object, which may differ from the classname of the class in which the method is invoked
	 */
	public String getConceptualClassname() {
		return _ChangeProposalIteration.CLASSNAME;
	}

	/**
	 * Gets the introspection information of the conceptual class of this object.
	 */
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
		return classinfo;
	}

	/**
	 * Gets the displayable type of this object. The display name of the conceptual class
	 * is returned; if it cannot be introspected, the unqualified class name is returned.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException e) {
		}
		// Fallback when introspection fails, for example wt.change2.ChangeProposalIteration gives
		// ChangeProposalIteration.
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**
	 * Version stamp written ahead of the externalized contents of this object.
	 */
	public static final long	EXTERNALIZATION_VERSION_UID	         = 2454203546147727912L;

	/**
	 * Writes the externalization version of this object to the stream specified,
	 * followed by the contents of the superclass.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The stamp must come first, because readExternal reads one long before anything else and
		// dispatches on it.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}
	protected void super_writeExternal_ChangeProposalIteration(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	/**
	 * Reads the contents of this object from the stream specified, dispatching on
	 * the stored externalization version.
	 */
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readEvolutionVersion = input.readLong();
		readVersion((ChangeProposalIteration) this, input, readEvolutionVersion, false, false);
	}
	protected void super_readExternal_ChangeProposalIteration(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}
	
	/**
	 * Writes the persistent fields of the superclass to the store specified.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(store);
	}

	/**
	 * Reads the persistent fields of the superclass from the store specified.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
	}


	/**
	 * When passedTurbo is true the superclass contents are not read here, so the caller must
	 * already have consumed them.
	 */
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo) throws java.io.IOException, java.lang.ClassNotFoundException {
		if (!passedTurbo) {
			super.readExternal(input);
		}
		return true;
	}

	/**
	 * Reads the body of {@link #readExternal(java.io.ObjectInput) readExternal} for the
	 * given version. Other versions are handed to readOldVersion and, when read from a
	 * PDS stream, a rewrite of the evolved blobbed object is requested.
	 */
	protected boolean readVersion(ChangeProposalIteration changeproposaliteration, java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		boolean pdmLinkExternalizable = true;
		// Only the current stamp is read directly. The readOldVersion in this class throws, so any
		// other stamp ends in InvalidClassException before the rewrite request is reached.
		if (readEvolutionVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, readEvolutionVersion, passedTurbo);
		}
		pdmLinkExternalizable = readOldVersion(input, readEvolutionVersion, passedTurbo, partial);
		if (input instanceof wt.pds.PDSObjectInput) {
		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return pdmLinkExternalizable;
	}
	/**
	 * Lets a subclass reach the superclass readVersion directly, bypassing the override in this
	 * class.
	 */
	protected boolean super_readVersion_ChangeProposalIteration(_ChangeProposalIteration changeproposaliteration, java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(changeproposaliteration, input, readEvolutionVersion, passedTurbo, partial);
	}


	// No older versions are known, so any other version is rejected.
	boolean readOldVersion(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readEvolutionVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
