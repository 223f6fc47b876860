package wt.fv;

import javax.management.NotCompliantMBeanException;

public class SiteStatusImpl extends AbstractSiteStatusImpl {

	protected volatile boolean bUseDefault;

	public SiteStatusImpl() throws NotCompliantMBeanException {
		super(SiteStatusMBean.class);
	}

	protected SiteStatusImpl(Class<?> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}
}
