package wt.lifecycle.utility.reassign;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.admin.InstallTest;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseLink;
import wt.load.FoundationLoadSetTest;
import wt.load.LoadService;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;

/**
 * Runs LCReassignUtility as the README does, in its own JVM against a server manager on port 5553 and with
 * LCReassignParams.properties in its working folder, after wt.admin.Install and a method server restart: the report
 * runs on the method server, which writes its log under wt.logs.dir and stops at a source life cycle template the site
 * container doesn't hold.
 */
public class LCReassignUtilityTest {

	@Test
	public void reportsASourceTemplateNotFound() throws Exception {
		ChildJvm jvm = new ChildJvm("5553");
		Set<Long> before = InstallTest.exchanges(null);
		Process serverManager = jvm.startServerManager();
		try {
			jvm.install();
			Set<Long> site = new HashSet<>(InstallTest.exchanges(null));
			if (!before.containsAll(site))
				site.removeAll(before);
			File logs = new File(jvm.home(), "logs");
			for (File old : logs.listFiles((dir, name) -> name.startsWith("LCUtility_")))
				old.delete();
			Files.write(new File(jvm.home(), "LCReassignParams.properties").toPath(), ("mode=report\ncontainerOIDs=OR:wt.inf.container.ExchangeContainer:"
					+ site.iterator().next() + "\nobjectType=wt.doc.WTDocument\nsourceLC=NoSuchLifeCycle\ntargetLC=Basic\nrunTime=1\n"
					+ "reassignObjectHavingProcessesStatus=OPEN\n").getBytes(StandardCharsets.UTF_8));
			Process utility = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", LCReassignUtility.class.getName())).directory(jvm.home())
					.redirectErrorStream(true).redirectOutput(new File(jvm.home(), "reassign.out")).start();
			assertTrue(utility.waitFor(120, TimeUnit.SECONDS));
			File[] reports = logs.listFiles((dir, name) -> name.startsWith("LCUtility_report_"));
			String report = reports.length == 1 ? new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8) : "";
			assertTrue(report, report.contains("Source LC Name (sourceLC) = NoSuchLifeCycle")
					&& report.contains("The life cycle template (sourceLC) NoSuchLifeCycle was not found in the containers given."));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				InstallTest.exchanges(before);
			}
		}
	}

	/**
	 * After the Foundation load, two documents stored in the Default life cycle take the stored type definition of
	 * WTDocument, so the reassign run (with the default process status ALL; its first call, refused, is made again after
	 * the sign-in and writes the last log) counts both in Default and moves them to the Other life cycle.
	 */
	@Test
	public void reassignsTheDocumentsOfTheSourceLifeCycle() throws Exception {
		ChildJvm jvm = new ChildJvm("5557");
		long newest = FoundationLoadSetTest.newestType();
		jvm.onInstalledSite(jetty -> {
			String[] documents = new String[0];
			try {
				FoundationLoadSetTest.load(jvm, jetty);
				String[] stored = jvm.signedInClient(jetty, Documents.class.getName(), "store").split("\n");
				documents = stored[stored.length - 1].split(" ");
				String site = stored[stored.length - 2].substring(stored[stored.length - 2].lastIndexOf(' ') + 1);
				File logs = new File(jvm.home(), "logs");
				for (File old : logs.listFiles((dir, name) -> name.startsWith("LCUtility_")))
					old.delete();
				Files.write(new File(jvm.home(), "LCReassignParams.properties").toPath(), ("mode=reassign\ncontainerOIDs=OR:" + site
						+ "\nobjectType=wt.doc.WTDocument\nsourceLC=Default\ntargetLC=Other\nrunTime=1\npreserveState=true\ncleanup=false\n"
						+ "reassignObjectHavingProcessesStatus=ALL\n")
						.getBytes(StandardCharsets.UTF_8));
				assertTrue(signedIn(jvm, jetty).contains("Utility processing is completed."));
				File[] reports = logs.listFiles((dir, name) -> name.startsWith("LCUtility_reassign_"));
				Arrays.sort(reports);
				String report = new String(Files.readAllBytes(reports[reports.length - 1].toPath()), StandardCharsets.UTF_8);
				assertTrue(report, report.contains("Total Objects count in Source Lifecycle \"Default\" lifecycle: 2")
						&& report.contains("Total objects reassigned : 2"));
			}
			finally {
				List<String> delete = new ArrayList<>(Arrays.asList(Documents.class.getName(), "delete"));
				delete.addAll(Arrays.asList(documents));
				jvm.signedInClient(jetty, delete.toArray(new String[0]));
				FoundationLoadSetTest.deleteTypesAfter(newest);
			}
		}, FoundationLoadSetTest.codebase());
	}

	private static String signedIn(ChildJvm jvm, Server jetty) throws Exception {
		File in = new File(jvm.home(), "login.in");
		Files.write(in.toPath(), Arrays.asList("wcadmin", "wcadmin"));
		File out = new File(jvm.home(), "reassign.out");
		Process utility = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty),
				LCReassignUtility.class.getName())).directory(jvm.home()).redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
		assertTrue(utility.waitFor(120, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	public static class Documents implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("run", Documents.class.getName(), null, new Class[] { String[].class },
					new Object[] { args }));
		}

		public static String run(String[] args) throws Exception {
			WTContainerRef site = WTContainerHelper.getExchangeRef();
			if (args[0].equals("delete")) {
				for (int i = 1; i < args.length; i++)
					InProcessServer.removeWithBranch((WTDocument) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(WTDocument.class,
							Long.parseLong(args[i]))));
				for (String name : new String[] { "Default", "Other" }) {
					LifeCycleTemplate template = LifeCycleHelper.service.getLifeCycleTemplate(name, site);
					if (template == null)
						continue;
					QuerySpec phases = new QuerySpec(PhaseLink.class);
					phases.appendWhere(new SearchCondition(PhaseLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
							Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(phases); found.hasMoreElements();) {
						PhaseLink link = (PhaseLink) found.nextElement();
						PersistenceServerHelper.manager.remove(link);
						PersistenceServerHelper.manager.remove(link.getRoleBObject());
					}
					InProcessServer.removeWithBranch(template);
				}
				return "deleted";
			}
			if (args[0].equals("templates")) {
				StringBuilder names = new StringBuilder();
				for (int i = 1; i < args.length; i++)
					names.append(((WTDocument) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(WTDocument.class, Long.parseLong(args[i]))))
							.getLifeCycleName()).append(' ');
				return names.toString().trim();
			}
			InProcessServer.loadDefaultLifeCycle(site);
			File other = File.createTempFile("Other", ".xml");
			Files.write(other.toPath(), new String(Files.readAllBytes(new File(Documents.class.getResource("/loadFiles/lifecycle/Default.xml").toURI()).toPath()),
					StandardCharsets.UTF_8).replace("<csvname>Default</csvname>", "<csvname>Other</csvname>").getBytes(StandardCharsets.UTF_8));
			Hashtable inputs = new Hashtable();
			inputs.put("CONT_PATH", WTContainerHelper.getContainerPath(site).getExternalForm());
			ServiceFactory.getService(LoadService.class).importData(other.getPath(), null, null, null, inputs, null);
			other.delete();
			StringBuilder ids = new StringBuilder().append(PersistenceHelper.getObjectIdentifier(site.getReferencedContainer())).append('\n');
			for (int i = 0; i < 2; i++) {
				WTDocument document = WTDocument.newWTDocument();
				document.setNumber("LC" + System.nanoTime());
				document.setName("reassigned");
				WTContainerHelper.setContainer(document, site);
				FolderHelper.assignLocation(document, site.getReferencedContainer().getDefaultCabinet());
				LifeCycleHelper.setLifeCycle(document, LifeCycleHelper.service.getLifeCycleTemplate("Default", site));
				ids.append(PersistenceHelper.getObjectIdentifier(PersistenceHelper.manager.store(document)).getId()).append(' ');
			}
			return ids.toString().trim();
		}
	}
}
