package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LifeCycleSignature extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = LifeCycleSignature.class.getName();

	public static final String SIGNER_NAME = "signerName";
	public static final String SIGNER = "signer";
	public static final String VOTE = "vote";
	public static final String SIGNED_OBJECT = "signedObject";
	public static final String ROLE_NAME = "roleName";
	public static final String PHASE_NAME = "phaseName";
	public static final String COMMENTS = "comments";

	String signerName;
	WTPrincipalReference signer;
	boolean vote;
	ObjectReference signedObject;
	String roleName;
	String phaseName;
	String comments;

	public static LifeCycleSignature newLifeCycleSignature() throws WTException {
		LifeCycleSignature instance = new LifeCycleSignature();
		instance.initialize();
		return instance;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) throws WTPropertyVetoException {
		this.signerName = signerName;
	}

	public WTPrincipalReference getSigner() {
		return signer;
	}

	public void setSigner(WTPrincipalReference signer) throws WTPropertyVetoException {
		this.signer = signer;
	}

	public boolean isVote() {
		return vote;
	}

	public void setVote(boolean vote) throws WTPropertyVetoException {
		this.vote = vote;
	}

	public ObjectReference getSignedObject() {
		return signedObject;
	}

	public void setSignedObject(ObjectReference signedObject) throws WTPropertyVetoException {
		this.signedObject = signedObject;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) throws WTPropertyVetoException {
		this.roleName = roleName;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) throws WTPropertyVetoException {
		this.phaseName = phaseName;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) throws WTPropertyVetoException {
		this.comments = comments;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(signerName);
		output.writeObject(signer);
		output.writeBoolean(vote);
		output.writeObject(signedObject);
		output.writeObject(roleName);
		output.writeObject(phaseName);
		output.writeObject(comments);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		signerName = (String) input.readObject();
		signer = (WTPrincipalReference) input.readObject();
		vote = input.readBoolean();
		signedObject = (ObjectReference) input.readObject();
		roleName = (String) input.readObject();
		phaseName = (String) input.readObject();
		comments = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(SIGNER_NAME, signerName);
		output.writeObject(SIGNER, signer, WTPrincipalReference.class, true);
		output.setBoolean(VOTE, vote);
		output.writeObject(SIGNED_OBJECT, signedObject, ObjectReference.class, true);
		output.setString(ROLE_NAME, roleName);
		output.setString(PHASE_NAME, phaseName);
		output.setString(COMMENTS, comments);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		signerName = input.getString(SIGNER_NAME);
		signer = (WTPrincipalReference) input.readObject(SIGNER, signer, WTPrincipalReference.class, true);
		vote = input.getBoolean(VOTE);
		signedObject = (ObjectReference) input.readObject(SIGNED_OBJECT, signedObject, ObjectReference.class, true);
		roleName = input.getString(ROLE_NAME);
		phaseName = input.getString(PHASE_NAME);
		comments = input.getString(COMMENTS);
	}
}
