package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.WTReference;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;
import wt.ixb.logging.LoggableAction;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public abstract class AbstractLocatableAction implements FederationActionDelegate {

	private static final Logger logger = LogHelper.getLogger();

	protected Map<Object, WTReference> validateAndGetObjects(FederationActionRequest request, List<LocatableFedActionPackage> fedPackages)
			throws WTException {
		List locatableIDs = new ArrayList();
		for (LocatableFedActionPackage fedLocPkg : fedPackages) {
			locatableIDs.addAll(fedLocPkg.getObject());
		}
		Collection<String> oids = FederationActionHelper.getObjectIdCollection(locatableIDs);
		FedInfraObjLocatorDelegate locator = (FedInfraObjLocatorDelegate) DefaultServiceProvider.getService(FedInfraObjLocatorDelegate.class,
				FedInfraObjLocatorDelegate.LocatorName_CollaborationInfo);
		Map<Object, WTReference> located = locator.locateObjects(oids, request.getSourceRepository());
		if (located == null)
			located = new HashMap<Object, WTReference>();
		Collection<String> notLocated = new HashSet<String>(oids);
		notLocated.removeAll(located.keySet());
		if (!notLocated.isEmpty())
			logAction(request.getCurrentAction().getActionType(), "", notLocated, getClass(), LoggableAction.LocatableObjectType.OBJECT_NOT_FOUND);
		return located;
	}

	protected void logAction(String actionName, String message, Collection<String> objects, Class actionClass,
			LoggableAction.LocatableObjectType objectType) {
		logger.info(actionName + " (" + actionClass.getName() + ")" + (objectType == null ? "" : " " + objectType) + ": " + message
				+ " " + objects);
	}
}
