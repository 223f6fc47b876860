package wt.epm.filter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.filter.NavigationFilter2;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Abstract base for StopIfSimplifiedFilter. CLASSNAME names the concrete subclass, so the
 * conceptual class name, introspection info and type name all resolve to StopIfSimplifiedFilter
 * and never to this abstract class.
 */
public abstract class _StopIfSimplifiedFilter extends NavigationFilter2 implements Externalizable {
	// No custom fields
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.filter.filterResource";
	static final String CLASSNAME = StopIfSimplifiedFilter.class.getName();
	/**
	 * This value is written at the head of every externalized stream. Changing it makes existing
	 * streams unreadable, because readOldVersion rejects every value but this one.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -6643550689750919976L;

	public _StopIfSimplifiedFilter() {
		super();
	}

	/**
	 * get the conceptual type name for this abstract classnode. Actual
	 * objects must map to a concrete classnode, not abstract
	 *
	 * @see wt.fc.Persistable#getConceptualClassname
	 * @see wt.introspection.ClassNodeSetFactory#createNonAbstractFullClassNodeSet
	 * @see wt.introspection.ClassnameFilter
	 **/
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * @see wt.introspection.ClassIntrospectorDelegate#getClassInfo
	 **/
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * @see wt.introspection.ClassIntrospectorDelegate#getClassInfo
	 **/
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch(WTIntrospectionException e) {
			// If introspection fails, fall back to the last dotted segment of the class name, for
			// example "StopIfSimplifiedFilter".
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * Override the serializer methods for persistablize
	 * @version		EVOLVABLE
	 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version must come before the superclass state, because readExternal reads the long
		// first and picks a reader from it.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_StopIfSimplifiedFilter(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	/**
	 * Override the serializer methods for persistablize
	 * @exception	IOException
	 * @exception	ClassNotFoundException
	 * @version		EVOLVABLE
	 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// Both skip flags are false, so a full read is done. The cast throws ClassCastException
		// unless this object is a StopIfSimplifiedFilter.
		readVersion((StopIfSimplifiedFilter)this, input, version, false, false);
	}

	protected void super_readExternal_StopIfSimplifiedFilter(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Evolvable classes must implement this method.
	 * Since one of this classes ancestors is an Evolvable class, there
	 * must be an override of the PersistentInfo/Externalizable 'writeExternal'
	 * method in the Persistable hierarchy.
	 * The @version tag tells the update step that this method performs
	 * evolution tasks.  This marks 'this' as an evolvable if it wasn't
	 * already one.
	 * @version 		EVOLVABLE
	 **/
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
	}

	/**
	 * Evolvable classes must implement this method.  Look at your version number
	 * to see if you can just use the standard readExternal logic or if you
	 * require a customized version for this version.
	 * @param retrieve
	 * @throws SQLException
	 * @version		EVOLVABLE
	 **/
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
	}

	// Reads the current version; the superclass state is read unless skipSuper is set.
	boolean readVersion_6643550689750919976L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
		if (!skipSuper)
			super.readExternal(input);
		return true;
	}

	// Invokes the correct helper to read the version indicated in 'version'.
	protected boolean readVersion(StopIfSimplifiedFilter cz, ObjectInput input, long version, boolean skipSuper, boolean skipSelf) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion_6643550689750919976L(input, version, skipSelf);
		} else {
			boolean needsRewrite = readOldVersion(input, version, skipSuper, skipSelf);
			// readOldVersion here always throws, so this line runs only if an override returns. It
			// asks for a blob read through PDSObjectInput to be stored again in the current
			// version.
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return needsRewrite;
		}
	}

	protected boolean super_readVersion_StopIfSimplifiedFilter(_StopIfSimplifiedFilter cz, ObjectInput input, long version, boolean skipSuper, boolean skipSelf) throws IOException, ClassNotFoundException {
		return super.readVersion(cz, input, version, skipSuper, skipSelf);
	}

	// The readOldVersion method will only be called if the version read from
	// the stream does not match the version for the currently supported
	// version of this class.  If there is only one supported version of this
	// class, you can remove this override.  Otherwise, make sure that this
	// method can read any version that isn't the current version.
	boolean readOldVersion(ObjectInput input, long version, boolean skipSuper, boolean skipSelf) throws IOException, ClassNotFoundException {
		// Any version other than EXTERNALIZATION_VERSION_UID is rejected. A stream from an older
		// layout therefore fails instead of being read wrongly.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
