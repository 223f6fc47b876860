package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.intersvrcom.Site;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvHost extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = FvHost.class.getName();

	public static final String HOST_NAME = "hostName";
	public static final String HOST_TYPE = "hostType";
	public static final String SITE_REFERENCE = "siteReference";
	public static final String DOMAIN_REF = "domainRef";

	String hostName;
	FvHostType hostType;
	ObjectReference siteReference;
	AdminDomainRef domainRef;

	public static FvHost newFvHost() throws WTException {
		FvHost instance = new FvHost();
		instance.initialize();
		return instance;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) throws WTPropertyVetoException {
		this.hostName = hostName;
	}

	public FvHostType getHostType() {
		return hostType;
	}

	public void setHostType(FvHostType hostType) throws WTPropertyVetoException {
		this.hostType = hostType;
	}

	public ObjectReference getSiteReference() {
		return siteReference;
	}

	public void setSiteReference(ObjectReference siteReference) throws WTPropertyVetoException {
		this.siteReference = siteReference;
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
	}

	public Site getSite() {
		return siteReference == null ? null : (Site) siteReference.getObject();
	}

	public void setSite(Site site) throws WTPropertyVetoException, WTException {
		setSiteReference(site == null ? null : ObjectReference.newObjectReference(site));
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(hostName);
		output.writeObject(hostType);
		output.writeObject(siteReference);
		output.writeObject(domainRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		hostName = (String) input.readObject();
		hostType = (FvHostType) input.readObject();
		siteReference = (ObjectReference) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(HOST_NAME, hostName);
		output.setString(HOST_TYPE, hostType == null ? null : hostType.toString());
		output.writeObject(SITE_REFERENCE, siteReference, ObjectReference.class, true);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		hostName = input.getString(HOST_NAME);
		String hostTypeValue = input.getString(HOST_TYPE);
		hostType = hostTypeValue == null ? null : FvHostType.toFvHostType(hostTypeValue);
		siteReference = (ObjectReference) input.readObject(SITE_REFERENCE, siteReference, ObjectReference.class, true);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}
}
