package wt.ixb.actor;

import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public class ActorTemplateForTypeDefinition extends ActorTemplateForPersistable {

	static final String CONTAINER_DOMAIN_NAME = "containerDomainName";

	public static String getTargetContainerFromImporter(IxbElement element, Importer importer) throws WTException {
		WTContainerRef target = importer.getTargetContainerRef();
		if (target != null) {
			return TypeDomainHelper.getDomain(target);
		}
		String domain = element.getValue(CONTAINER_DOMAIN_NAME);
		return domain == null ? TypeDomainHelper.getExchangeDomain() : domain;
	}
}
