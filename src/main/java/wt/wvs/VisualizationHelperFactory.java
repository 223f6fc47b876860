package wt.wvs;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;

public class VisualizationHelperFactory {

	public static final VisualizationHelperIfc HELPER = new VisualizationHelperFactory().getHelper();

	public VisualizationHelperIfc getHelper() {
		return (VisualizationHelperIfc) DefaultServiceProvider.getDefault().getConfiguredService(this, VisualizationHelperIfc.class.getName(), null);
	}

	public VisualizationHelperIfc getVisHelper() {
		return getHelper();
	}
}
