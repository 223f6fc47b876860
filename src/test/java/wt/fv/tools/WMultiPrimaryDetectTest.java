package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.content.HolderToContent;
import wt.content.URLData;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.session.SessionServerHelper;
import wt.viewmarkup.DerivedImage;

/**
 * Runs WMultiPrimaryDetect -usage as a child JVM, and in this JVM (services started as a method
 * server does, access not enforced, as for the administrator the tool runs as) finds a content
 * holder with two primary items, writes the diagnosis report, marks one item in it and lets the
 * fix mode delete that item.
 */
public class WMultiPrimaryDetectTest {

	private static List<Persistable> stored = new ArrayList<Persistable>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		SessionServerHelper.manager.setAccessEnforced(false);
	}

	@AfterClass
	public static void stopServices() throws Exception {
		try {
			for (Persistable object : stored)
				PersistenceHelper.manager.delete(object);
		}
		finally {
			InProcessServer.stop();
		}
	}

	private static Persistable store(Persistable object) throws Exception {
		object = PersistenceHelper.manager.store(object);
		stored.add(0, object);
		return object;
	}

	private static HolderToContent primary(ContentHolder holder, String url) throws Exception {
		URLData item = new URLData();
		item.setUrlLocation(url);
		item.setRole(ContentRoleType.PRIMARY);
		item = (URLData) PersistenceHelper.manager.store(item);
		return (HolderToContent) store(HolderToContent.newHolderToContent(holder, item));
	}

	@Test
	public void usagePrintsTheArguments() throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "wt.fv.tools.WMultiPrimaryDetect", "-usage"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		assertTrue(out, out.contains("List of valid arguments:"));
		assertTrue(out, out.contains("-inputFile=<inputFile>"));
	}

	@Test
	public void unknownArgumentExitsWithAFailureStatus() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "wt.fv.tools.WMultiPrimaryDetect", "-unknown").redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 1, process.waitFor());
	}

	@Test
	public void fixDeletesTheMarkedDuplicatePrimary() throws Exception {
		DerivedImage twice = (DerivedImage) store(new DerivedImage());
		DerivedImage once = (DerivedImage) store(new DerivedImage());
		String url = "http://localhost/" + System.nanoTime();
		primary(twice, url + "/kept");
		HolderToContent duplicateLink = primary(twice, url + "/duplicate");
		primary(once, url + "/once");

		WMP_Stats stats = WMP_ServerOperations._server_getAllContentHolderMultiPrimaries();
		Long master = PersistenceHelper.getObjectIdentifier(twice).getId();
		assertTrue(stats.getMasteredObjMapKeySet().contains(master));
		assertFalse(stats.getMasteredObjMapKeySet().contains(PersistenceHelper.getObjectIdentifier(once).getId()));
		assertEquals(2, stats.getMasteredObj(master).getContentHolderList().get(0).getContentItemList().size());

		File dir = Files.createTempDirectory("wmp").toFile();
		WMP_Diagnosis2XMLConverter diagnosis = new WMP_Diagnosis2XMLConverter();
		diagnosis.init("multiPrimaryDiagnosis_", dir);
		diagnosis.createXML(stats);
		diagnosis.finalize();
		String report = new String(Files.readAllBytes(diagnosis.getOutputFile().toPath()), StandardCharsets.UTF_8);
		int at = report.indexOf(url + "/duplicate");
		int mark = report.indexOf("<deleteThisItem>N</deleteThisItem>", at);
		Files.write(diagnosis.getOutputFile().toPath(), (report.substring(0, mark) + "<deleteThisItem>Y</deleteThisItem>"
				+ report.substring(mark + 34)).getBytes(StandardCharsets.UTF_8));

		WMP_Argument.getInstance().setConfirmBeforeDelete(false);
		WMP_Argument.getInstance().setOutputStorageDirectory(dir);
		WMP_Stats fixed = new WMP_XML2ObjConverter().runXMLReader(diagnosis.getOutputFile().getPath());
		WMP_ContentItem deleted = fixed.getMasteredObj(master).getContentHolderList().get(0).getContentItemList().get(0);
		assertTrue(deleted.getErrorMsg(), deleted.isDeleted());
		assertEquals(url + "/duplicate", deleted.getUrlLocation());
		stored.remove(duplicateLink);
		assertEquals(1, ContentHelper.service.getContentsByRole(twice, ContentRoleType.PRIMARY).size());
	}
}
