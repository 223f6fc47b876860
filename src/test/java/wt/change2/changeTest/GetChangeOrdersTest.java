package wt.change2.changeTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.change2.AddressedBy2;
import wt.change2.ResearchedBy;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Stores a change request with an order and a proposal linked to it, starts a server manager on port
 * 5311 and runs GetChangeOrders and GetChangeProposals against its method server as child JVMs:
 * each lists the request with its linked object, then the request with the link.
 */
public class GetChangeOrdersTest {

	private static final ChildJvm JVM = new ChildJvm("5311");
	private static Process serverManager;
	private static WTChangeRequest2 request;
	private static WTChangeOrder2 order;
	private static WTChangeProposal proposal;
	private static WTArrayList stored = new WTArrayList();
	private static Cabinet cabinet;
	private static ExchangeContainer container;

	@BeforeClass
	public static void startServerManager() throws Exception {
		serverManager = JVM.startServerManager();
		InProcessServer.start();
		inServer(() -> {
			container = InProcessServer.storeWithDomains("ChangeTest" + System.nanoTime());
			cabinet = FolderHelper.service.createCabinet("ChangeTest" + System.currentTimeMillis(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			stored.add(0, cabinet);
			request = (WTChangeRequest2) store(new WTChangeRequest2());
			order = (WTChangeOrder2) store(new WTChangeOrder2());
			proposal = (WTChangeProposal) store(new WTChangeProposal());
			store(AddressedBy2.newAddressedBy2(request, order));
			store(ResearchedBy.newResearchedBy(request, proposal));
			return null;
		});
	}

	private static Persistable store(Persistable object) throws Exception {
		if (object instanceof Foldered)
			FolderHelper.assignLocation((Foldered) object, cabinet);
		object = PersistenceHelper.manager.store(object);
		stored.add(0, object);
		return object;
	}

	@AfterClass
	public static void stopServerManager() throws Exception {
		try {
			inServer(() -> {
				PersistenceHelper.manager.delete(stored);
				InProcessServer.deleteWithDomains(container);
				return null;
			});
			JVM.client("wt.manager.RemoteServerManager", "stop");
		}
		finally {
			InProcessServer.stop();
			ChildJvm.stop(serverManager);
		}
	}

	@Test
	public void getChangeOrdersRuns() throws Exception {
		assertListsTheRequest(JVM.client("wt.change2.changeTest.GetChangeOrders"), order, "wt.change2.AddressedBy2:");
	}

	@Test
	public void getChangeProposalsRuns() throws Exception {
		assertListsTheRequest(JVM.client("wt.change2.changeTest.GetChangeProposals"), proposal, "wt.change2.ResearchedBy:");
	}

	private static void assertListsTheRequest(String out, Persistable other, String link) {
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains(request + "\n" + other + "\n"));
		assertTrue(out, out.matches("(?s).*\n" + Pattern.quote(request + "\n" + link) + "\\d+\n.*"));
		assertFalse(out, out.contains("Exception"));
	}

	private interface ServerCall {
		Object call() throws Exception;
	}

	private static Object inServer(ServerCall call) throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			return call.call();
		}
	}
}
