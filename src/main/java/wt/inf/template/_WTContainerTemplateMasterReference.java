/*
 * Adds versioned stream reading and writing for WTContainerTemplateMasterReference on top of
 * CachedObjectReference. writeExternal puts EXTERNALIZATION_VERSION_UID before the parent state.
 * readExternal reads that long and hands it to readVersion. readVersion calls
 * readVersion474185184433863156L when the value matches and readOldVersion otherwise. The subclass
 * overrides that version reader and reaches the parent read through
 * super_readExternal_WTContainerTemplateMasterReference. Database reads and writes pass straight
 * to CachedObjectReference without a version long.
 */
package wt.inf.template;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

/**
 * Generated Externalizable base class, providing versioning and database
 * persistence for WTContainerTemplateMasterReference objects.
 */
public abstract class _WTContainerTemplateMasterReference extends CachedObjectReference implements Evolvable {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.inf.template.templateResource";
	/**
	 * Names the concrete subclass, so getConceptualClassname, the introspection lookup and the
	 * InvalidClassException message all use that name.
	 */
	static final String CLASSNAME = WTContainerTemplateMasterReference.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Matches the versions value in the subclass's GenAsObjectMappable annotation and the suffix
	 * of the version reader's method name.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_WTContainerTemplateMasterReference(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();

		// Passing both flags as false requests a full read of the parent state.
		readVersion ((WTContainerTemplateMasterReference)this, input, version, false, false);
	}

	/**
	 * Gives the subclass's version reader a path to CachedObjectReference.readExternal that skips
	 * this class's readExternal. Going through this class's readExternal would consume another
	 * version long.
	 */
	protected void super_readExternal_WTContainerTemplateMasterReference(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion474185184433863156L(ObjectInput in, long v, boolean t)
			throws IOException, java.lang.ClassNotFoundException {

		if(!t) super.readExternal(in);
		return true;
	}

	protected boolean readVersion(WTContainerTemplateMasterReference root, java.io.ObjectInput in, long v, boolean t, boolean skip)
			throws java.io.IOException, java.lang.ClassNotFoundException {

		boolean result = true;

		// On a match, readVersion474185184433863156L runs with skip as its t flag, and dispatch
		// reaches the subclass's override of it.
		if (v == EXTERNALIZATION_VERSION_UID) {
			result = this.readVersion474185184433863156L(in, v, skip);
		} else if (v == EXTERNALIZATION_VERSION_UID) {
			result = ((WTContainerTemplateMasterReference) this).readVersion474185184433863156L(in, v, skip);
		} else {
			// readOldVersion as written here always throws. For example, a stream value of 7
			// produces "Local class not compatible: stream classdesc externalizationVersionUID=7
			// local class externalizationVersionUID=474185184433863156".
			result = readOldVersion(in, v, t, skip);
			if( in instanceof PDSObjectInput ) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return result;
	}

	protected boolean super_readVersion_WTContainerTemplateMasterReference(_WTContainerTemplateMasterReference root, java.io.ObjectInput in, long v, boolean t, boolean skip)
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
