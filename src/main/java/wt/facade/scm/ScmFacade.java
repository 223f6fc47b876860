package wt.facade.scm;

import wt.content.ApplicationData;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.InstalledProperties;
import wt.util.WTException;

public class ScmFacade {

	private static ScmFacade instance;

	public static synchronized ScmFacade getInstance() {
		if (instance == null) {
			Object configured = DefaultServiceProvider.getDefault().getConfiguredService(null, ScmFacade.class.getName(), null);
			instance = configured != null ? (ScmFacade) configured : new ScmFacade();
		}
		return instance;
	}

	public boolean isInstalled() {
		return InstalledProperties.isInstalled("Windchill.SoftwareConfigMgmtIntegration");
	}

	public boolean isScmSpecData(ApplicationData data) throws WTException {
		return false;
	}

	public boolean isScmData(ApplicationData data) throws WTException {
		return isScmSpecData(data);
	}
}
