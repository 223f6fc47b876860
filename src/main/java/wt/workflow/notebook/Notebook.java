package wt.workflow.notebook;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class Notebook extends WTObject implements DomainAdministered, Ownable {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = Notebook.class.getName();

	public static final String PERSONAL = "personal";

	AdminDomainRef domainRef;
	boolean inheritedDomain;
	Ownership ownership;
	boolean personal;

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public boolean isPersonal() {
		return personal;
	}

	public void setPersonal(boolean personal) throws WTPropertyVetoException {
		this.personal = personal;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
		output.writeObject(ownership);
		output.writeBoolean(personal);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		ownership = (Ownership) input.readObject();
		personal = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
		output.setBoolean(PERSONAL, personal);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
		personal = input.getBoolean(PERSONAL);
	}
}
