package wt.projmgmt;

import java.util.Map;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ProjMgmtService {

	void emitEvent(String eventType, Object target, Map eventData) throws WTException;

	boolean isSaveAsNewProject() throws WTException;
}
