package wt.inf.template;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTContainerTemplateMaster extends _WTContainerTemplateMaster implements ContainerTemplateDefinition {

	static final long serialVersionUID = 1;

	public static WTContainerTemplateMaster newWTContainerTemplateMaster(String name, String containerClassName) throws WTException {
		WTContainerTemplateMaster master = new WTContainerTemplateMaster();
		master.initialize(name, containerClassName);
		return master;
	}

	protected void initialize(String name, String containerClassName) throws WTException {
		try {
			setName(name);
			setContainerClassName(containerClassName);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
