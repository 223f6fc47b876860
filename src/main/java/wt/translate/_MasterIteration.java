package wt.translate;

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

/**
 * <p>
 * A bi-directional link defining the relationship between a master object and one of more iteration objects.
 * 
 */
public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {
	/**
	 * This is the standard serialization id. The externalized form is versioned separately by
	 * EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1;

	/**
	 * <p>
	 * Role definition for the master class of this link.
	 */
	public static final String MASTER_ROLE = "master" ;

	/**
	 * <p>
	 * Role definition for the iteration class of this link.
	 */
	public static final String ITERATION_ROLE = "iteration" ;

	/**
	 * This is written as the first long of every externalized form and must match exactly on read.
	 * The value is also part of a readVersion method name, so changing it means renaming that
	 * method and the branch in readVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	static final String RESOURCE = "wt.translate.translateResource";
	static final String CLASSNAME = MasterIteration.class.getName();

	/**
	 * Returns the master. This property should always exist, as this class
	 * represents a link.
	 * 
	 * 
	 * @see #setMaster(MasterTranslatable)
	 */
	public MasterTranslatable getMaster() {
		// Role A holds the master and role B holds the iteration.
		return (MasterTranslatable) getRoleAObject();
	}
	/**
	 * Sets the master value for this wt.translate.MasterIteration.
	 * 
	 * 
	 * @see #getMaster()
	 */
	public void setMaster(MasterTranslatable master) throws WTPropertyVetoException {
		setRoleAObject(master);
	}

	/**
	 * Returns the iteration. This property should always exist, as this class
	 * represents a link.
	 * 
	 * 
	 * @see #setIteration(IteratedTranslatable)
	 */
	public IteratedTranslatable getIteration() {
		return (IteratedTranslatable) getRoleBObject();
	}

	/**
	 * Sets the iteration value for this wt.translate.MasterIteration.
	 * 
	 * 
	 * @see #getIteration()
	 */
	protected void setIteration(IteratedTranslatable iteration) throws WTPropertyVetoException {
		setRoleBObject(iteration);
	}

	/**
	 * Returns the fully qualified class name of this object. This method is a
	 * helper tool for dynamic loading and Single Point Access Methods.
	 * 
	 * @return java.lang.String
	 */
	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Returns a WTIntrospection object containing runtime information. This
	 * method is a helper tool for dynamic loading and Single Point Access
	 * Methods.
	 * 
	 */
	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Returns the user friendly name of this object. It returns the text for
	 * the name that will appear on the GUI. This method is a helper tool for
	 * dynamic loading and Single Point Access Methods.
	 * 
	 * @return java.lang.String
	 */
	@Override
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, the display name falls back to a name derived from the class
			// name.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * Writes out the values of simple type properties of this object.
	 * This method is called at externalization.
	 * 
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version must precede the superclass state because readExternal reads it first.
		// Reordering these writes breaks every stored stream.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	/**
	 * Reads in the values of simple type properties of this object.
	 * This method is called at externalization.
	 * 
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Both strict and skipSuper are false here, so superclass state is always read. The cast
		// requires every concrete subclass to be a MasterIteration.
		readVersion((MasterIteration)this, input, version, false /* Don't Skip Super Read */,
				false /* Don't use "using" methods. */);
	}

	protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Writes out the values of simple type properties and objects of this
	 * object for persistence or replication. At persistence, all simple types
	 * and objects are made persistent. Remote and Local form of external
	 * reference properties are made persistent based on which one may exist.
	 * Both forms are never written out at the same time.
	 * 
	 * This method is called at persistence and replication.
	 * 
	 */
	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
	}

	/**
	 * Reads in the values of simple type properties and objects of this object
	 * for persistence or replication. This method is called at persistence and
	 * replication.
	 * 
	 */
	@Override
	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException {
		super.readExternal(store);
	}

	/**
	 * Reads the current version of this object, reading the superclass state
	 * unless it is to be skipped. Always returns true.
	 */
	boolean readVersion2454203546147727912L(ObjectInput input,
			long version, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		if (!skipSuper)
			super.readExternal(input);
		return true;
	}

	/**
	 * Handles the reading of multiple versions of this object.
	 */
	protected boolean readVersion(MasterIteration instance, ObjectInput input,
			long version, boolean strict, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		boolean readOK = true;
		// Only an exact version match is read as current; any other value goes to readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID) {
			readOK = readVersion2454203546147727912L(input, version, skipSuper);

		} else {

			// A rewrite of the stored blob is requested only when readOldVersion returns and the
			// input is a PDSObjectInput.
			readOK = readOldVersion(input, version, strict, skipSuper);
			// we read in using the old version and it succeeded, so request
			// a rewrite
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return readOK;

	}

	protected boolean super_readVersion_MasterIteration(_MasterIteration instance, ObjectInput input,
			long version, boolean strict, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		return super.readVersion(instance, input, version, strict, skipSuper);
	}

	/**
	 * Old versions are not supported; always throws an InvalidClassException.
	 */
	boolean readOldVersion(ObjectInput input,
			long version, boolean strict, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		// Any stream version other than the current one is rejected, and the message reports both
		// the stream and local values.
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + version +
				" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
