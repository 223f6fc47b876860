package wt.change2.changeTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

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
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Stores a change request with an order and a proposal linked to it, starts a server manager on port
 * 5311 and runs GetChangeOrders and GetChangeProposals against its method server as child JVMs:
 * each lists the request with its linked object, then the request with the link.
 */
public class GetChangeOrdersTest {

	private static final String PORT = "5311";
	private static final File HOME = new File("target/wthome" + PORT);
	private static Process serverManager;
	private static WTChangeRequest2 request;
	private static WTChangeOrder2 order;
	private static WTChangeProposal proposal;
	private static WTArrayList stored = new WTArrayList();
	private static Cabinet cabinet;
	private static MethodContext context;
	private static boolean serverFlag;

	@BeforeClass
	public static void startServerManager() throws Exception {
		new File(HOME, "logs").mkdirs();
		String methodServer = String.join(" ", java("-Dwt.manager.serviceName=MethodServer", "wt.method.MethodServerMain"));
		serverManager = new ProcessBuilder(java("-Dwt.manager.cmd.MethodServer=" + methodServer,
				"-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain"))
				.redirectErrorStream(true).redirectOutput(new File(HOME, "servermanager.out")).start();
		String out = "";
		long deadline = System.currentTimeMillis() + 60_000L;
		while (!out.startsWith("0\n") && System.currentTimeMillis() < deadline) {
			Thread.sleep(1000L);
			out = run("wt.manager.RemoteServerManager");
		}
		assertTrue("server manager did not answer:\n" + out, out.startsWith("0\n"));
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		context = new MethodContext(null, null);
		ManagerServiceFactory.getDefault().startup();
		inServer(() -> {
			ExchangeContainer container = (ExchangeContainer) store(ExchangeContainer.newExchangeContainer());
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
				return null;
			});
			run("wt.manager.RemoteServerManager", "stop");
		}
		finally {
			context.freeConnection();
			context.unregister();
			ManagerServiceFactory.getDefault().shutdown();
			RemoteMethodServer.ServerFlag = serverFlag;
			serverManager.destroy();
			if (!serverManager.waitFor(30, TimeUnit.SECONDS))
				serverManager.destroyForcibly();
		}
	}

	@Test
	public void getChangeOrdersRuns() throws Exception {
		assertListsTheRequest(run("wt.change2.changeTest.GetChangeOrders"), order, "wt.change2.AddressedBy2:");
	}

	@Test
	public void getChangeProposalsRuns() throws Exception {
		assertListsTheRequest(run("wt.change2.changeTest.GetChangeProposals"), proposal, "wt.change2.ResearchedBy:");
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

	private static List<String> java(String... mainAndArgs) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dwt.home=" + HOME.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(HOME, "logs").getAbsolutePath(),
				"-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.port=" + PORT));
		cmd.addAll(Arrays.asList(mainAndArgs));
		return cmd;
	}

	private static String run(String... mainAndArgs) throws IOException, InterruptedException {
		File out = File.createTempFile("client", ".out", HOME);
		List<String> cmd = new ArrayList<>(java("-Dwt.manager.serviceName=client"));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
