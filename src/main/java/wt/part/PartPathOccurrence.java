package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;

import wt.epm.occurrence.EPMPathToOccurrenceIdEncoder;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PartPathOccurrence extends WTObject implements PathOccurrence, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PartPathOccurrence.class.getName();

	public static final String SUB_PATH_REFERENCE = "subPathReference";
	public static final String CONTEXT_REFERENCE = "contextReference";
	public static final String USES_REFERENCE_CLASSNAME = "usesReference.key.classname";
	public static final String USES_REFERENCE_USES_ID = "usesReference.key.usesId";

	public static final long EXTERNALIZATION_VERSION_UID = 2L;

	ObjectReference subPathReference;
	ObjectReference contextReference;
	UsesOccurrenceReference usesReference;
	transient PathOccurrence subPath;
	transient UsesOccurrence uses;

	public static PartPathOccurrence newPartPathOccurrence() throws WTException {
		PartPathOccurrence occurrence = new PartPathOccurrence();
		occurrence.initialize();
		return occurrence;
	}

	public String getPathName() {
		return getPathIDString();
	}

	public ObjectReference getSubPathReference() {
		return subPathReference;
	}

	public void setSubPathReference(ObjectReference subPathReference) throws WTPropertyVetoException {
		this.subPathReference = subPathReference;
		this.subPath = null;
	}

	public PathOccurrence getSubPath() {
		if (subPath == null && subPathReference != null)
			subPath = (PathOccurrence) subPathReference.getObject();
		return subPath;
	}

	public void setSubPath(PathOccurrence subPath) throws WTPropertyVetoException, WTException {
		this.subPath = subPath;
		subPathReference = (subPath != null && PersistenceHelper.isPersistent(subPath)) ? referenceTo(subPath) : null;
	}

	public UsesOccurrenceReference getUsesReference() {
		return usesReference;
	}

	public void setUsesReference(UsesOccurrenceReference usesReference) throws WTPropertyVetoException {
		this.usesReference = usesReference;
		this.uses = null;
	}

	public UsesOccurrence getUses() {
		if (uses == null && usesReference != null)
			uses = (UsesOccurrence) usesReference.getObject();
		return uses;
	}

	public void setUses(UsesOccurrence uses) throws WTPropertyVetoException {
		this.uses = uses;
	}

	public ObjectReference getContextReference() {
		return contextReference;
	}

	public void setContextReference(ObjectReference contextReference) throws WTPropertyVetoException {
		this.contextReference = contextReference;
	}

	public PathOccurrenceMasterContext getContext() {
		return (contextReference == null) ? null : (PathOccurrenceMasterContext) contextReference.getObject();
	}

	public void setContext(PathOccurrenceMasterContext context) throws WTPropertyVetoException {
		contextReference = (context == null) ? null : referenceTo(context);
	}

	private static ObjectReference referenceTo(Persistable object) {
		ObjectReference reference = new ObjectReference();
		reference.setObject(object);
		return reference;
	}

	public long getPathID() {
		return PersistenceHelper.isPersistent(this) ? PersistenceHelper.getObjectIdentifier(this).getId() : 0;
	}

	public String getOccID() {
		if (usesReference == null || usesReference.getKey() == null)
			return null;
		return String.valueOf(((UsesOccurrenceForeignKey) usesReference.getKey()).getUsesId());
	}

	public String[] getOccIDSequence() {
		LinkedList<String> ids = new LinkedList<String>();
		for (PathToOccurrence path = this; path != null; path = path.getSubPathToOccurrence()) {
			String id = path.getOccID();
			if (id != null)
				ids.addFirst(id);
		}
		return ids.toArray(new String[ids.size()]);
	}

	public String getPathIDString() {
		return EPMPathToOccurrenceIdEncoder.toPathIDString(getOccIDSequence());
	}

	public PathToOccurrence getSubPathToOccurrence() {
		return getSubPath();
	}

	public Matrix4d getTransform() {
		UsesOccurrence occurrence = getUses();
		return (occurrence instanceof PartUsesOccurrence) ? ((PartUsesOccurrence) occurrence).toMatrix4d() : null;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(subPathReference);
		output.writeObject(contextReference);
		output.writeObject(usesReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		subPathReference = (ObjectReference) input.readObject();
		contextReference = (ObjectReference) input.readObject();
		usesReference = (UsesOccurrenceReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SUB_PATH_REFERENCE, subPathReference, ObjectReference.class, true);
		output.writeObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		UsesOccurrenceForeignKey key = (usesReference == null) ? null : (UsesOccurrenceForeignKey) usesReference.getKey();
		output.setString(USES_REFERENCE_CLASSNAME, (key == null) ? null : key.getClassname());
		output.setLong(USES_REFERENCE_USES_ID, (key == null) ? 0 : key.getUsesId());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		subPathReference = (ObjectReference) input.readObject(SUB_PATH_REFERENCE, subPathReference, ObjectReference.class, true);
		contextReference = (ObjectReference) input.readObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		String classname = input.getString(USES_REFERENCE_CLASSNAME);
		long usesId = input.getLong(USES_REFERENCE_USES_ID);
		try {
			usesReference = (classname == null) ? null
					: UsesOccurrenceReference.newUsesOccurrenceReference(UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(classname, usesId));
		} catch (WTException e) {
			throw new DatastoreException(e);
		}
	}
}
