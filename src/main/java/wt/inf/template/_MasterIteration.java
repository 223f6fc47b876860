/*
 * Links a WTContainerTemplateMaster (role A, "master") to a DefaultWTContainerTemplate (role B,
 * "iteration") on top of ForeignKeyLink. For Java streams, writeExternal puts a version long ahead
 * of the parent state. readExternal reads that long first, and readVersion then either reads the
 * parent state for the matching version or passes the value to readOldVersion. Database storage
 * and retrieval skip the version long and go straight to ForeignKeyLink.
 */
package wt.inf.template;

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
 * Generated Externalizable base class, providing versioning and database
 * persistence for MasterIteration objects.
 */
public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.inf.template.templateResource";
	/**
	 * Holds MasterIteration's name even though this code sits in the abstract base. It serves as
	 * the conceptual class name, the introspection key and the class named in
	 * InvalidClassException.
	 */
	static final String CLASSNAME = MasterIteration.class.getName();

	/** MASTER_ROLE is the name of the Master end of the relationship. */
	public static final String MASTER_ROLE = "master";

	/** ITERATION_ROLE is the name of the Iteration end of the relationship. */
	public static final String ITERATION_ROLE = "iteration";

	public _MasterIteration() {
	}

	public WTContainerTemplateMaster getMaster() {
		return(WTContainerTemplateMaster) getRoleAObject();
	}

	public void setMaster(WTContainerTemplateMaster master) throws WTPropertyVetoException {
		setRoleAObject(master);
	}

	/**
	 * Unlike setMaster, this is open only to subclasses and classes in this package.
	 */
	protected void setIteration(DefaultWTContainerTemplate iteration) throws WTPropertyVetoException {
		setRoleBObject(iteration);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * If introspection fails, the result falls back to WTStringUtilities.tail applied to the
	 * conceptual class name with '.', so getType does not pass on the introspection exception.
	 */
	public String getType() {
		try {
			return (getClassInfo()).getDisplayName();
		} catch (wt.introspection.WTIntrospectionException i) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * The version long must be written first, because readExternal reads it before any parent
	 * state.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Lets subclasses write the parent state alone, without the version long.
	 */
	protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();

		readVersion ((MasterIteration)this, input, version, false, false);
	}

	protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	/**
	 * The t argument receives readVersion's skip flag; when it is true, the parent state is left
	 * unread.
	 */
	boolean readVersion2454203546147727912L(ObjectInput in, long v, boolean t)
			throws IOException, java.lang.ClassNotFoundException {

		if(!t) super.readExternal(in);
		return true;
	}

	protected boolean readVersion(MasterIteration root, java.io.ObjectInput in, long v, boolean t, boolean skip)
			throws java.io.IOException, java.lang.ClassNotFoundException {

		boolean result = true;

		if (v == EXTERNALIZATION_VERSION_UID) {
			result = this.readVersion2454203546147727912L(in, v, skip);
		} else {
			// Here readOldVersion always throws. For example, a stream value of 1 gives a message
			// ending "externalizationVersionUID=1 local class
			// externalizationVersionUID=2454203546147727912". The EvolvableHelper rewrite request
			// runs only when a same-package override returns normally and the input is a
			// PDSObjectInput.
			result = readOldVersion(in, v, t, skip);
			if( in instanceof PDSObjectInput ) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}

	protected boolean super_readVersion_MasterIteration(_MasterIteration root, java.io.ObjectInput in, long v, boolean t, boolean skip)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(root, in, v, t, skip);
	}

	/**
	 * Called for stream versions this class can't read; throws an
	 * InvalidClassException.
	 */
	boolean readOldVersion(ObjectInput in, long v, boolean t, boolean skip)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + v + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}

}
