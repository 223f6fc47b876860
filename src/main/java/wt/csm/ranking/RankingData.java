package wt.csm.ranking;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.csm.navigation.ClassificationNode;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.value.IBAReferenceable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RankingData extends WTObject implements IBAReferenceable {

	static final long serialVersionUID = 1;

	public static final String CONTEXT_REFERENCE = "contextReference";
	public static final String NODE_REFERENCE = "nodeReference";
	public static final String DATA = "data";

	ObjectReference contextReference;
	ObjectReference nodeReference;
	Hashtable data;

	public static RankingData newRankingData(RankingContext context, ClassificationNode node) throws WTException {
		RankingData instance = new RankingData();
		instance.initialize();
		instance.contextReference = (context == null) ? null : ObjectReference.newObjectReference(context);
		instance.nodeReference = (node == null) ? null : ObjectReference.newObjectReference(node);
		return instance;
	}

	public RankingContext getContext() {
		return (contextReference == null) ? null : (RankingContext) contextReference.getObject();
	}

	public ObjectReference getContextReference() {
		return contextReference;
	}

	public ClassificationNode getNode() {
		return (nodeReference == null) ? null : (ClassificationNode) nodeReference.getObject();
	}

	public ObjectReference getNodeReference() {
		return nodeReference;
	}

	public Hashtable getData() {
		return data;
	}

	public void setData(Hashtable data) throws WTPropertyVetoException {
		this.data = data;
	}

	@Override
	public String getIdentity() {
		RankingContext context = getContext();
		ClassificationNode node = getNode();
		String contextName = (context == null) ? "" : context.getName();
		return (node == null) ? contextName : contextName + " " + node.getIdentity();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(contextReference);
		output.writeObject(nodeReference);
		output.writeObject(data);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		contextReference = (ObjectReference) input.readObject();
		nodeReference = (ObjectReference) input.readObject();
		data = (Hashtable) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		output.writeObject(NODE_REFERENCE, nodeReference, ObjectReference.class, true);
		output.setSmallObject(DATA, data);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		contextReference = (ObjectReference) input.readObject(CONTEXT_REFERENCE, contextReference, ObjectReference.class, true);
		nodeReference = (ObjectReference) input.readObject(NODE_REFERENCE, nodeReference, ObjectReference.class, true);
		data = (Hashtable) input.getSmallObject(DATA);
	}
}
