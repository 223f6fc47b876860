package wt.fv;

import javax.management.NotCompliantMBeanException;

public class SiteStatusImplSetThreshold extends SiteStatusImpl implements SiteStatusMBeanSetThreshold {

	public static final String SSM_CONFIG_CACHE_INITED_EVENT_TYPE = SiteStatusImplSetThreshold.class.getName()
			+ ".configCacheInited";

	protected volatile float fThresholdToSave = -1;

	public SiteStatusImplSetThreshold() throws NotCompliantMBeanException {
		super(SiteStatusMBeanSetThreshold.class);
	}

	@Override
	public void setSiteLevelThreshold(float threshold) throws Exception {
		float previous = siteLevelThreshold;
		setSiteLevelThresholdFromParentNode(threshold);
		try {
			fireEvent(SSM_SET_THRESHOLD_EVENT_TYPE, Float.valueOf(threshold));
		}
		catch (Exception e) {
			setSiteLevelThresholdFromParentNode(previous);
			throw e;
		}
	}

	@Override
	public float getSiteLevelThreshold() {
		return fThresholdToSave >= 0 ? fThresholdToSave : super.getSiteLevelThreshold();
	}

	@Override
	public boolean getUseDefault() {
		return bUseDefault;
	}

	@Override
	public void setUseDefault(boolean useDefault) throws Exception {
		fireEvent(SSM_USE_DEFAULT_TOGGLED_EVENT_TYPE, Boolean.valueOf(useDefault));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (REMOTE_FILE_SERVER.equals(siteName) && cacheSiteThresholdUntilSave < 0) {
			try {
				fireEvent(SSM_CONFIG_CACHE_INITED_EVENT_TYPE, null);
			}
			catch (Exception e) {
				getLogger().error(e.getLocalizedMessage(), e);
			}
		}
	}
}
