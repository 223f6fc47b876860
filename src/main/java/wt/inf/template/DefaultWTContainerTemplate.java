package wt.inf.template;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.CheckoutInfo;

public class DefaultWTContainerTemplate extends _DefaultWTContainerTemplate {

	static final long serialVersionUID = 1;

	public static DefaultWTContainerTemplate newDefaultWTContainerTemplate(String name, String containerClassName) throws WTException {
		DefaultWTContainerTemplate template = new DefaultWTContainerTemplate();
		template.initialize(name, containerClassName);
		return template;
	}

	protected void initialize(String name, String containerClassName) throws WTException {
		try {
			setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
			setMaster(WTContainerTemplateMaster.newWTContainerTemplateMaster(name, containerClassName));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private WTContainerTemplateMaster templateMaster() {
		return (WTContainerTemplateMaster) getMaster();
	}

	public String getName() {
		WTContainerTemplateMaster master = templateMaster();
		return master == null ? null : master.getName();
	}

	public String getContainerClassName() {
		WTContainerTemplateMaster master = templateMaster();
		return master == null ? null : master.getContainerClassName();
	}

	public String getLocale() {
		WTContainerTemplateMaster master = templateMaster();
		return master == null ? null : master.getLocale();
	}

	public boolean isEnabled() {
		WTContainerTemplateMaster master = templateMaster();
		return master != null && master.isEnabled();
	}

	public void setEnabled(boolean enabled) throws WTPropertyVetoException {
		templateMaster().setEnabled(enabled);
	}
}
