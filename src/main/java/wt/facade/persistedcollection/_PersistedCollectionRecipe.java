package wt.facade.persistedcollection;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.filter.NavigationCriteriaOwner;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

abstract public class _PersistedCollectionRecipe extends wt.fc.WTObject implements NavigationCriteriaOwner, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PersistedCollectionRecipe.class.getName();

	public static final String COLLECTION_CRITERIA_HOLDER_REFERENCE = "collectionCriteriaHolderReference";

	ObjectReference collectionCriteriaHolderReference;

	public ObjectReference getCollectionCriteriaHolderReference() {
		return collectionCriteriaHolderReference;
	}

	public void setCollectionCriteriaHolderReference(ObjectReference collectionCriteriaHolderReference) throws WTPropertyVetoException {
		this.collectionCriteriaHolderReference = collectionCriteriaHolderReference;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5240917765938172603L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(collectionCriteriaHolderReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		collectionCriteriaHolderReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(COLLECTION_CRITERIA_HOLDER_REFERENCE, collectionCriteriaHolderReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		collectionCriteriaHolderReference = (ObjectReference) input.readObject(COLLECTION_CRITERIA_HOLDER_REFERENCE, collectionCriteriaHolderReference, ObjectReference.class, true);
	}
}
