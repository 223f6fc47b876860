package wt.epm;

import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface EPMDocumentManager {

   WTKeyedMap reviseAll(WTKeyedMap objectsToOptions) throws WTException;

   boolean isCADNameRequired(EPMAuthoringAppType authoringApplication) throws WTException;

   void changeCADName(WTKeyedMap mastersToCADNames) throws WTException;
}
