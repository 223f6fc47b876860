package wt.workflow.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does; the workflow
 * engine finds the open processes of a container and terminates one, which then can't be
 * terminated again.
 */
public class StandardWfEngineServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void terminatesAnOpenProcessOfAContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = container("WfEngineTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			WfProcess running = process(WfState.OPEN_RUNNING, containerRef);
			WfProcess closed = process(WfState.CLOSED_COMPLETED, containerRef);
			try {
				QueryResult open = WfEngineHelper.service.getProcesses(WfState.OPEN, containerRef);
				assertEquals(1, open.size());
				running = (WfProcess) WfEngineHelper.service.changeState((WfProcess) open.nextElement(), WfTransition.TERMINATE);
				assertEquals(WfState.CLOSED_TERMINATED, ((WfProcess) PersistenceHelper.manager.refresh(running)).getState());
				assertEquals(0, WfEngineHelper.service.getProcesses(WfState.OPEN_RUNNING, containerRef).size());
				try {
					WfEngineHelper.service.changeState(running, WfTransition.TERMINATE);
					fail("a closed process was terminated");
				}
				catch (WTException e) {
				}
			}
			finally {
				PersistenceHelper.manager.delete(running);
				PersistenceHelper.manager.delete(closed);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static WfProcess process(WfState state, WTContainerRef containerRef) throws Exception {
		WfProcess process = new WfProcess();
		process.setName("WfEngineServiceTest");
		process.setState(state);
		process.setContainerReference(containerRef);
		return (WfProcess) PersistenceHelper.manager.store(process);
	}

	private static ExchangeContainer container(String name) throws Exception {
		return InProcessServer.storeWithDomains(name + System.currentTimeMillis());
	}
}
