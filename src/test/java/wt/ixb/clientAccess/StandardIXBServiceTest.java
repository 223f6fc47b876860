package wt.ixb.clientAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.ixb.mapping.IxbUfidHelper;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;

/**
 * Starts the services of wt.services.properties in this JVM and asks the import/export service (service 402) through
 * IXBHelper.service for the actors an export and an import can use.
 */
public class StandardIXBServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void listsTheExportAndImportActors() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(IXBHelper.service) instanceof StandardIXBService);
		for (Vector actors : Arrays.asList(IXBHelper.service.getListOfExportActors(false, Locale.US),
				IXBHelper.service.getListOfImportActors(false, Locale.US))) {
			Map<String, String> names = new HashMap<String, String>();
			for (Object actor : actors)
				names.put(((ActorInfo) actor).getActorName(), actor.toString());
			assertEquals(names.toString(), "Check out", names.get("CheckOut"));
			assertEquals(names.toString(), "Pick existing object", names.get("PickExistingObject"));
		}
	}

	@Test
	public void listsTheRegisteredObjectSetGeneratorsWithTheirSearchSpec() throws Exception {
		IXBHandlerDescription[] generators = IXBHelper.service.getGeneratorList(true, Locale.US);
		String[] ids = new String[generators.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = generators[i].getId();
		Arrays.sort(ids);
		assertEquals("[partNavigator, productStructureNavigator]", Arrays.toString(ids));
		for (String id : ids)
			assertEquals("[Find a part, Number, Name]", Arrays.toString(IXBHelper.service.getNavigatorTopObjectsSearchSpec(id, Locale.US)));
	}

	@Test
	public void aPatternStartingWithAWildcardReadsTheEntryWithThatSuffix() throws Exception {
		File jar = File.createTempFile("ixb", ".jar");
		jar.deleteOnExit();
		IXBJarWriter writer = new IXBJarWriter(jar);
		for (String name : new String[] {"a.txt", "b.txt", "c.dtd", "d.xml"})
			writer.addEntry(name.getBytes(StandardCharsets.UTF_8), name);
		writer.finalizeJar();
		IXBJarReader reader = new IXBJarReader(jar);
		try (InputStream in = reader.getStreamByName("*.xml")) {
			assertEquals("d.xml", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			reader.close();
		}
	}

	@Test
	public void aBatchOfUfidMappingsKeepsTheOneInAContainerWhereItsBirthUfidIsNew() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			long n = System.nanoTime();
			Repository local = FederatableServerHelper.getLocalRepository();
			String repository = "|" + local.getGuid() + "|" + local.getLastKnownDomain();
			String birthUfid = "wt.part.WTPart:" + n + repository;
			IxbUfidHelper.storeNewUfidMapping("wt.part.WTPart:" + (n + 1) + repository, birthUfid, "container1");
			Map<String, IxbUfidHelper.BirthUfidInfo> batch = new HashMap<String, IxbUfidHelper.BirthUfidInfo>();
			for (String container : new String[] { "container1", "container2" }) {
				IxbUfidHelper.BirthUfidInfo info = new IxbUfidHelper.BirthUfidInfo();
				info.birthUfid = birthUfid;
				info.containerId = container;
				batch.put("wt.part.WTPart:" + (n + batch.size() + 2) + repository, info);
			}
			IxbUfidHelper.storeNewUfidMapping(batch);
			assertEquals("wt.part.WTPart:" + (n + 3) + repository, IxbUfidHelper.getLocalUfidByBirthUfidAndContainer(birthUfid, "container2"));
		}
		finally {
			transaction.rollback();
		}
	}
}
