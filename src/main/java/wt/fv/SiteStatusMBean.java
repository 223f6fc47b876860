package wt.fv;

public interface SiteStatusMBean {

	String SSM_START_EVENT_TYPE = AbstractSiteStatusImpl.class.getName() + ".start";

	String SSM_STOP_EVENT_TYPE = AbstractSiteStatusImpl.class.getName() + ".stop";

	String getSiteName();

	String getSiteUrl();

	String getMasterSiteUrl();

	String getSiteStatus();

	float getSiteLevelThreshold();

	String[] getVaultNames();
}
