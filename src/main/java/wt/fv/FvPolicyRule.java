package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.admin.Selector;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class FvPolicyRule extends WTObject implements DomainAdministered {

	static final long serialVersionUID = 1;

	public static final String SELECTOR = "selector";
	public static final String VAULT_REFERENCE = "vaultReference";

	Selector selector;
	ObjectReference vaultReference;
	AdminDomainRef domainRef;
	boolean inheritedDomain;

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

	public Vault getVault() {
		return vaultReference == null ? null : (Vault) vaultReference.getObject();
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	public String getConceptualClassname() {
		return FvPolicyRule.class.getName();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(selector);
		output.writeObject(vaultReference);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		selector = (Selector) input.readObject();
		vaultReference = (ObjectReference) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SELECTOR, selector, Selector.class, true);
		output.writeObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		selector = (Selector) input.readObject(SELECTOR, selector, Selector.class, true);
		vaultReference = (ObjectReference) input.readObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
	}
}
