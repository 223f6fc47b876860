package wt.dataops.objectcol;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.enterprise.RevisionControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A rule that selects objects: named, kept in a context, with its criteria (each a set of named
 * inputs holding value objects) stored with it.
 */
@GenAsPersistable(superClass = RevisionControlled.class,
		foreignKeys = @GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "master", type = CollectionCriteriaMaster.class),
				myRole = @MyRole(name = "iteration")))
public class CollectionCriteria extends RevisionControlled implements WTContained {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String CRITERION_OBJECTS = "criterionObjects";
	public static final String DESCRIPTION = "description";

	String name;
	CriterionObject[] criterionObjects = new CriterionObject[0];
	String description;
	WTContainerRef containerReference;

	public static CollectionCriteria newCollectionCriteria(String name, WTContainerRef container) throws WTException {
		CollectionCriteria criteria = new CollectionCriteria();
		criteria.initialize();
		criteria.name = name;
		criteria.containerReference = container;
		try {
			criteria.setMaster(CollectionCriteriaMaster.newCollectionCriteriaMaster(name));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return criteria;
	}

	public String getName() {
		return name;
	}

	public CriterionObject[] getCriterionObjects() {
		return criterionObjects;
	}

	public void setCriterionObjects(CriterionObject[] criterionObjects) throws WTPropertyVetoException {
		this.criterionObjects = criterionObjects;
	}

	public String getCreatorFullName() {
		return getCreator() == null ? null : getCreator().getFullName();
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public String getContainerName() {
		return containerReference == null ? null : containerReference.getName();
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public void setUsageInfo(UsageInfo usageInfo) throws WTPropertyVetoException {
		((CollectionCriteriaMaster) getMaster()).setUsageInfo(usageInfo);
	}

	public boolean isEnabled() {
		return ((CollectionCriteriaMaster) getMaster()).isEnabled();
	}

	public String getIdentity() {
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(criterionObjects);
		output.writeObject(containerReference);
		output.writeObject(description);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		criterionObjects = (CriterionObject[]) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		description = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setSmallObject(CRITERION_OBJECTS, criterionObjects);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setString(DESCRIPTION, description);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		criterionObjects = (CriterionObject[]) input.getSmallObject(CRITERION_OBJECTS);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		description = input.getString(DESCRIPTION);
	}
}
