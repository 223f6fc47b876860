package wt.iba.definition.service;

import wt.services.ServiceFactory;

public class IBADefinitionHelper {

	public static final IBADefinitionService service = ServiceFactory.getService(IBADefinitionService.class);
}
