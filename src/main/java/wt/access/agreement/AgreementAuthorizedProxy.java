package wt.access.agreement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AgreementAuthorizedProxy extends AgreementItem implements DomainAdministered {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = AgreementAuthorizedProxy.class.getName();

	public static final String FULL_DISPLAY_IDENTITY = "fullDisplayIdentity";
	public static final String VERSION_RANGE_START = "versionRangeStart";
	public static final String VERSION_RANGE_END = "versionRangeEnd";
	public static final String VERSION_RANGE_START_TYPE = "versionRangeStartType";
	public static final String VERSION_RANGE_END_TYPE = "versionRangeEndType";

	String fullDisplayIdentity;
	String versionRangeStart;
	String versionRangeEnd;
	int versionRangeStartType;
	int versionRangeEndType;
	AdminDomainRef domainRef;
	boolean inheritedDomain;

	public static AgreementAuthorizedProxy newAgreementAuthorizedProxy() throws WTException {
		AgreementAuthorizedProxy proxy = new AgreementAuthorizedProxy();
		proxy.initialize();
		return proxy;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String getFullDisplayIdentity() {
		return fullDisplayIdentity;
	}

	public void setFullDisplayIdentity(String fullDisplayIdentity) throws WTPropertyVetoException {
		this.fullDisplayIdentity = fullDisplayIdentity;
	}

	public String getVersionRangeStart() {
		return versionRangeStart;
	}

	public void setVersionRangeStart(String versionRangeStart) throws WTPropertyVetoException {
		this.versionRangeStart = versionRangeStart;
	}

	public String getVersionRangeEnd() {
		return versionRangeEnd;
	}

	public void setVersionRangeEnd(String versionRangeEnd) throws WTPropertyVetoException {
		this.versionRangeEnd = versionRangeEnd;
	}

	public int getVersionRangeStartType() {
		return versionRangeStartType;
	}

	public void setVersionRangeStartType(int versionRangeStartType) throws WTPropertyVetoException {
		this.versionRangeStartType = versionRangeStartType;
	}

	public int getVersionRangeEndType() {
		return versionRangeEndType;
	}

	public void setVersionRangeEndType(int versionRangeEndType) throws WTPropertyVetoException {
		this.versionRangeEndType = versionRangeEndType;
	}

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

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(domainRef);
		output.writeObject(fullDisplayIdentity);
		output.writeBoolean(inheritedDomain);
		output.writeObject(versionRangeEnd);
		output.writeInt(versionRangeEndType);
		output.writeObject(versionRangeStart);
		output.writeInt(versionRangeStartType);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject();
		fullDisplayIdentity = (String) input.readObject();
		inheritedDomain = input.readBoolean();
		versionRangeEnd = (String) input.readObject();
		versionRangeEndType = input.readInt();
		versionRangeStart = (String) input.readObject();
		versionRangeStartType = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setString(FULL_DISPLAY_IDENTITY, fullDisplayIdentity);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
		output.setString(VERSION_RANGE_END, versionRangeEnd);
		output.setInt(VERSION_RANGE_END_TYPE, versionRangeEndType);
		output.setString(VERSION_RANGE_START, versionRangeStart);
		output.setInt(VERSION_RANGE_START_TYPE, versionRangeStartType);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		fullDisplayIdentity = input.getString(FULL_DISPLAY_IDENTITY);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
		versionRangeEnd = input.getString(VERSION_RANGE_END);
		versionRangeEndType = input.getInt(VERSION_RANGE_END_TYPE);
		versionRangeStart = input.getString(VERSION_RANGE_START);
		versionRangeStartType = input.getInt(VERSION_RANGE_START_TYPE);
	}
}
