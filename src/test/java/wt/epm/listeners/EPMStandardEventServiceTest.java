package wt.epm.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.fc.Persistable;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;
import wt.util.WTException;

/**
 * The EPM event service (316) is started from wt.services.properties: the workspace check-in's
 * CHECKIN_COMPLETE event reaches its listeners with the checked-in objects, and its delete listener
 * (EPMEventServiceTransactionListener) refuses to delete a CAD document while a part it built stays.
 */
public class EPMStandardEventServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void checkInCompleteReachesListeners() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EPMEventServiceHelper.service) instanceof EPMStandardEventService);
		Vector received = new Vector();
		ManagerServiceFactory.getDefault().addEventListener(new ServiceEventListenerAdapter("test") {
			public void notifyVetoableEvent(Object event) {
				received.addAll(((EPMEventServiceEvent) event).getCheckedInObjects());
			}
		}, EPMEventServiceEvent.generateEventKey(EPMEventServiceEvent.CHECKIN_COMPLETE));
		Vector checkedIn = new Vector();
		checkedIn.add("doc");
		EPMEventServiceHelper.service.dispatchCheckInCompleteEvent(checkedIn, null);
		assertEquals(checkedIn, received);
	}

	@Test
	public void documentThatBuiltAPartIsNotDeleted() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "EventTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
			List<Persistable> stored = new ArrayList<Persistable>();
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			EPMBuildHistory history = null;
			try {
				EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
				master.setNumber(name);
				master.setName(name);
				master.setCADName(name + ".prt");
				master.setContainerReference(containerRef);
				stored.add(PersistenceHelper.manager.store(master));
				EPMDocument document = EPMDocument.newEPMDocument();
				document.setMaster(master);
				branches.add(InProcessServer.newBranch(document));
				WTContainerHelper.setContainer(document, containerRef);
				FolderHelper.assignLocation(document, cabinet);
				document = (EPMDocument) PersistenceHelper.manager.store(document);
				stored.add(0, document);
				WTPart part = InProcessServer.storePart("EventTest", container, cabinet, branches, stored);
				history = EPMBuildHistory.newEPMBuildHistory(document, part, 1, 1, 2);
				PersistenceServerHelper.manager.insert(history);

				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				try {
					PersistenceHelper.manager.delete(document);
					fail("deleted a document that built a part");
				} catch (WTException expected) {
					assertTrue(expected.getCause() instanceof EPMNonOverrideableConflictException);
				}
				assertEquals(1, PersistenceHelper.manager.navigate(part, EPMBuildHistory.BUILT_BY_ROLE, EPMBuildHistory.class).size());
			} finally {
				if (history != null)
					PersistenceServerHelper.manager.remove(history);
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}
}
