package wt.fv.configurator;

import java.io.Serializable;
import java.util.Objects;

public class SiteDesc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String masterURL;
	private final String siteURL;
	private int status;

	public SiteDesc(String name, String masterURL, String siteURL, int status) {
		this.name = name;
		this.masterURL = masterURL;
		this.siteURL = siteURL;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getMasterURL() {
		return masterURL;
	}

	public String getSiteURL() {
		return siteURL;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SiteDesc && Objects.equals(name, ((SiteDesc) other).name)
				&& Objects.equals(masterURL, ((SiteDesc) other).masterURL);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, masterURL);
	}

	@Override
	public String toString() {
		return name + "@" + masterURL;
	}
}
