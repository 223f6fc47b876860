package wt.intersvrcom;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Site extends WTObject implements AbstractSite {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = Site.class.getName();

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String URL = "url";
	public static final String STATUS = "status";
	public static final String MASTER = "master";
	public static final String LOCAL_MASTER = "localMaster";
	public static final String REPLICA = "replica";
	public static final String PROD_REPL_PEER = "prodReplPeer";
	public static final String READ_ONLY = "readOnly";
	public static final String SECURITY_REFERENCE = "securityReference";
	public static final String DOMAIN_REF = "domainRef";
	public static final String CONTAINER_REFERENCE = "containerReference";
	public static final String REPOSITORY_REFERENCE = "repositoryReference";
	public static final String PRINCIPAL_REFERENCE = "principalReference";

	String name;
	String description;
	String url;
	int status;
	boolean master;
	boolean localMaster;
	boolean replica;
	boolean prodReplPeer;
	boolean readOnly;
	ObjectReference securityReference;
	AdminDomainRef domainRef;
	WTContainerRef containerReference;
	ObjectReference repositoryReference;
	WTPrincipalReference principalReference;

	public static Site newSite() throws WTException {
		Site instance = new Site();
		instance.initialize();
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) throws WTPropertyVetoException {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) throws WTPropertyVetoException {
		this.status = status;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) throws WTPropertyVetoException {
		this.master = master;
	}

	public boolean isLocalMaster() {
		return localMaster;
	}

	public void setLocalMaster(boolean localMaster) throws WTPropertyVetoException {
		this.localMaster = localMaster;
	}

	public boolean isReplica() {
		return replica;
	}

	public void setReplica(boolean replica) throws WTPropertyVetoException {
		this.replica = replica;
	}

	public boolean isProdReplPeer() {
		return prodReplPeer;
	}

	public void setProdReplPeer(boolean prodReplPeer) throws WTPropertyVetoException {
		this.prodReplPeer = prodReplPeer;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) throws WTPropertyVetoException {
		this.readOnly = readOnly;
	}

	public ObjectReference getSecurityReference() {
		return securityReference;
	}

	public void setSecurityReference(ObjectReference securityReference) throws WTPropertyVetoException {
		this.securityReference = securityReference;
	}

	public SiteSecurity getSecurity() {
		return securityReference == null ? null : (SiteSecurity) securityReference.getObject();
	}

	public void setSecurity(SiteSecurity security) throws WTPropertyVetoException, WTException {
		setSecurityReference(security == null ? null : ObjectReference.newObjectReference(security));
	}

	public ObjectReference getRepositoryReference() {
		return repositoryReference;
	}

	public void setRepositoryReference(ObjectReference repositoryReference) throws WTPropertyVetoException {
		this.repositoryReference = repositoryReference;
	}

	public Repository getRepository() {
		return repositoryReference == null ? null : (Repository) repositoryReference.getObject();
	}

	public void setRepository(Repository repository) throws WTPropertyVetoException, WTException {
		setRepositoryReference(repository == null ? null : ObjectReference.newObjectReference(repository));
	}

	public WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	public void setPrincipalReference(WTPrincipalReference principalReference) throws WTPropertyVetoException {
		this.principalReference = principalReference;
	}

	public WTPrincipal getPrincipal() {
		return principalReference == null ? null : (WTPrincipal) principalReference.getObject();
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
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

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(description);
		output.writeObject(url);
		output.writeInt(status);
		output.writeBoolean(master);
		output.writeBoolean(localMaster);
		output.writeBoolean(replica);
		output.writeBoolean(prodReplPeer);
		output.writeBoolean(readOnly);
		output.writeObject(securityReference);
		output.writeObject(domainRef);
		output.writeObject(containerReference);
		output.writeObject(repositoryReference);
		output.writeObject(principalReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		description = (String) input.readObject();
		url = (String) input.readObject();
		status = input.readInt();
		master = input.readBoolean();
		localMaster = input.readBoolean();
		replica = input.readBoolean();
		prodReplPeer = input.readBoolean();
		readOnly = input.readBoolean();
		securityReference = (ObjectReference) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		repositoryReference = (ObjectReference) input.readObject();
		principalReference = (WTPrincipalReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(DESCRIPTION, description);
		output.setString(URL, url);
		output.setInt(STATUS, status);
		output.setBoolean(MASTER, master);
		output.setBoolean(LOCAL_MASTER, localMaster);
		output.setBoolean(REPLICA, replica);
		output.setBoolean(PROD_REPL_PEER, prodReplPeer);
		output.setBoolean(READ_ONLY, readOnly);
		output.writeObject(SECURITY_REFERENCE, securityReference, ObjectReference.class, true);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.writeObject(REPOSITORY_REFERENCE, repositoryReference, ObjectReference.class, true);
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		description = input.getString(DESCRIPTION);
		url = input.getString(URL);
		status = input.getInt(STATUS);
		master = input.getBoolean(MASTER);
		localMaster = input.getBoolean(LOCAL_MASTER);
		replica = input.getBoolean(REPLICA);
		prodReplPeer = input.getBoolean(PROD_REPL_PEER);
		readOnly = input.getBoolean(READ_ONLY);
		securityReference = (ObjectReference) input.readObject(SECURITY_REFERENCE, securityReference, ObjectReference.class, true);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		repositoryReference = (ObjectReference) input.readObject(REPOSITORY_REFERENCE, repositoryReference, ObjectReference.class, true);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}
}
