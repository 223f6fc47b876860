package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.Selector;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvPolicyItem extends WTObject {

	static final long serialVersionUID = 1;

	public static final String SELECTOR = "selector";
	public static final String VAULT_REFERENCE = "vaultReference";

	Selector selector;
	ObjectReference vaultReference;

	public static FvPolicyItem newFvPolicyItem() throws WTException {
		return new FvPolicyItem();
	}

	public Selector getSelector() {
		return selector;
	}

	public void setSelector(Selector selector) throws WTPropertyVetoException {
		this.selector = selector;
	}

	public ObjectReference getVaultReference() {
		return vaultReference;
	}

	public void setVaultReference(ObjectReference vaultReference) throws WTPropertyVetoException {
		this.vaultReference = vaultReference;
	}

	public String getConceptualClassname() {
		return FvPolicyItem.class.getName();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(selector);
		output.writeObject(vaultReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		selector = (Selector) input.readObject();
		vaultReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SELECTOR, selector, Selector.class, true);
		output.writeObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		selector = (Selector) input.readObject(SELECTOR, selector, Selector.class, true);
		vaultReference = (ObjectReference) input.readObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
	}
}
