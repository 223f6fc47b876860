package wt.fv;

import wt.fc.ForeignKeyLink;
import wt.intersvrcom.Site;

public class SiteVaultLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = SiteVaultLink.class.getName();

	public static final String SITE_ROLE = "site";
	public static final String VAULT_ROLE = "vault";

	public Site getSite() {
		return (Site) getRoleAObject();
	}

	public Vault getVault() {
		return (Vault) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
