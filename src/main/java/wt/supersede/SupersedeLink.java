package wt.supersede;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.vc.Mastered;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="superseded", type=Persistable.class),
		roleB=@GeneratedRole(name="superseding", type=Mastered.class)
		)
public class SupersedeLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = SupersedeLink.class.getName();

	public static final String SUPERSEDED_ROLE = "superseded";
	public static final String SUPERSEDING_ROLE = "superseding";
	public static final String GROUP_REFERENCE = "groupReference";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	ObjectReference groupReference;

	public static SupersedeLink newSupersedeLink(SupersedeGroup group, Persistable superseded, Mastered superseding) throws WTException {
		SupersedeLink instance = new SupersedeLink();
		instance.initialize(superseded, superseding);
		instance.groupReference = ObjectReference.newObjectReference(group);
		return instance;
	}

	public Persistable getSuperseded() {
		return getRoleAObject();
	}

	public Mastered getSuperseding() {
		return (Mastered) getRoleBObject();
	}

	public ObjectReference getGroupReference() {
		return groupReference;
	}

	public SupersedeGroup getGroup() {
		return groupReference == null ? null : (SupersedeGroup) groupReference.getObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(groupReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		groupReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		groupReference = (ObjectReference) input.readObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
	}
}
