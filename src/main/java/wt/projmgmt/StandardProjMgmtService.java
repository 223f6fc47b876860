package wt.projmgmt;

import java.io.Serializable;
import java.util.Map;

import wt.method.MethodContext;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardProjMgmtService extends StandardManager implements ProjMgmtService, Serializable {

	static final long serialVersionUID = 1;

	public static final String SAVE_AS_NEW_PROJECT = "SAVE_AS_NEW_PROJECT";

	private static final String CLASSNAME = StandardProjMgmtService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardProjMgmtService newStandardProjMgmtService() throws WTException {
		StandardProjMgmtService instance = new StandardProjMgmtService();
		instance.initialize();
		return instance;
	}

	public void emitEvent(String eventType, Object target, Map eventData) throws WTException {
		ProjMgmtServiceEvent event = new ProjMgmtServiceEvent(eventType, target, eventData);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	public boolean isSaveAsNewProject() throws WTException {
		return Boolean.TRUE.equals(MethodContext.getContext().get(SAVE_AS_NEW_PROJECT));
	}
}
