package wt.federation;

import wt.fc.ObjectToObjectLink;
import wt.ufid.Repository;

public class FederationLock extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = FederationLock.class.getName();

	public static final String REPOSITORY_ROLE = "repository";
	public static final String INTEROPERABLE_ROLE = "interoperable";

	public Repository getRepository() {
		return (Repository) getRoleAObject();
	}

	public RepositoryInteroperable getInteroperable() {
		return (RepositoryInteroperable) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
