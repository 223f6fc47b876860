package wt.fv;

public interface SiteStatusMBeanSetThreshold extends SiteStatusMBean {

	String SSM_SET_THRESHOLD_EVENT_TYPE = SiteStatusImplSetThreshold.class.getName() + ".setThreshold";

	String SSM_USE_DEFAULT_TOGGLED_EVENT_TYPE = SiteStatusImplSetThreshold.class.getName() + ".useDefaultToggled";

	void setSiteLevelThreshold(float threshold) throws Exception;

	boolean getUseDefault();

	void setUseDefault(boolean useDefault) throws Exception;
}
