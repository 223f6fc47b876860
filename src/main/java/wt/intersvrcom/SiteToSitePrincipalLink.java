package wt.intersvrcom;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipal;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class SiteToSitePrincipalLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = SiteToSitePrincipalLink.class.getName();

	public static final String PRINCIPAL_ROLE = "principal";
	public static final String SITE_ROLE = "site";
	public static final String DOMAIN_REF = "domainRef";

	AdminDomainRef domainRef;

	public static SiteToSitePrincipalLink newSiteToSitePrincipalLink(WTPrincipal principal, Site site) throws WTException {
		SiteToSitePrincipalLink instance = new SiteToSitePrincipalLink();
		instance.initialize(principal, site);
		return instance;
	}

	public WTPrincipal getPrincipal() {
		return (WTPrincipal) getRoleAObject();
	}

	public void setPrincipal(WTPrincipal principal) {
		setRoleAObject(principal);
	}

	public Site getSite() {
		return (Site) getRoleBObject();
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(domainRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}
}
