package wt.epm.listeners;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import wt.epm.EPMDocumentMaster;
import wt.fc.ObjectReference;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderServiceEvent;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.config.ConfigSpec;

public class EPMStandardEventService extends StandardManager implements EPMEventService, Serializable {

	private static final String CLASSNAME = EPMStandardEventService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static EPMStandardEventService newEPMStandardEventService() throws WTException {
		EPMStandardEventService service = new EPMStandardEventService();
		service.initialize();
		return service;
	}

	public void registerEvents(ManagerService manager) {
		manager.addEventBranch(EPMEventServiceEvent.generateEventKey(EPMEventServiceEvent.CHECKIN_COMPLETE),
				EPMEventServiceEvent.class.getName(), EPMEventServiceEvent.CHECKIN_COMPLETE);
	}

	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EventServiceManagerUtility.processPreStoreEvent((WTCollection) ((PersistenceManagerEvent) event).getEventTarget());
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EventServiceManagerUtility.processPreModifyEvent((WTCollection) ((PersistenceManagerEvent) event).getEventTarget());
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				try {
					EventServiceManagerUtility.processNewVersionEvent(((VersionControlServiceEvent) event).getTargetCollection());
				}
				catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}, VersionControlServiceEvent.generateEventKey(VersionControlServiceEvent.NEW_VERSION));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EPMEventServiceTransactionListener.getTransactionListener().toDelete((WTCollection) ((PersistenceManagerEvent) event).getEventTarget());
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				WTCollection tables = new WTHashSet();
				Iterator masters = ((WTCollection) ((PersistenceManagerEvent) event).getEventTarget()).persistableIterator(EPMDocumentMaster.class, true);
				while (masters.hasNext()) {
					ObjectReference table = ((EPMDocumentMaster) masters.next()).getOccurrenceTableReference();
					if (table != null && table.getKey() != null) {
						tables.add(table);
					}
				}
				if (!tables.isEmpty()) {
					PersistenceServerHelper.manager.remove(tables);
				}
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				WTCollection links = new WTHashSet();
				for (Object value : ((WTKeyedMap) ((PersistenceManagerEvent) event).getEventTarget()).values()) {
					links.addAll((WTCollection) value);
				}
				EPMEventServiceTransactionListener.getTransactionListener().toDelete(links);
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.CLEANUP_LINK));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EPMEventServiceTransactionListener.getTransactionListener().toMove(((FolderServiceEvent) event).getTargetsToDestinations());
			}
		}, FolderServiceEvent.generateEventKey(FolderServiceEvent.PRE_CHANGE_FOLDER));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EventServiceManagerUtility.processPreMultiSBCheckinEvent((SandboxServiceCheckinEvent) event);
			}
		}, SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, SandboxServiceCheckinEvent.PRE_SB_CHECKIN_EVENT));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EventServiceManagerUtility.processPostMultiSBCheckinEvent((SandboxServiceCheckinEvent) event);
			}
		}, SandboxServiceCheckinEvent.generateEventKey(SandboxServiceCheckinEvent.class, SandboxServiceCheckinEvent.POST_SB_CHECKIN_EVENT));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				EventServiceManagerUtility.processPostMultiSBAbandonedEvent((SandboxServiceAbandonedEvent) event);
			}
		}, SandboxServiceAbandonedEvent.generateEventKey(SandboxServiceAbandonedEvent.class, SandboxServiceAbandonedEvent.POST_SB_ABANDONED_EVENT));
	}

	public void dispatchCheckInCompleteEvent(Vector checkedInObjects, ConfigSpec configSpec) throws WTException {
		getManagerService().dispatchVetoableEvent(new EPMEventServiceEvent(EPMEventServiceEvent.CHECKIN_COMPLETE, checkedInObjects, configSpec),
				EPMEventServiceEvent.generateEventKey(EPMEventServiceEvent.CHECKIN_COMPLETE));
	}
}
