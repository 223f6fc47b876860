package wt.epm.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and navigates a stored member link through
 * EPMStructureHelper.service: from the using document to the used master and back, for one document and for a
 * collection; a contained-in link is written to an object stream and read back. Images with ancestors keep a
 * document's history image and add the rule-based image of a latest iteration that has none.
 */
public class EPMStandardStructureServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void navigatesUsesAndUsedBy() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EPMDocument doc = EPMDocument.newEPMDocument();
			PersistenceServerHelper.manager.insert(doc);
			EPMDocumentMaster master = (EPMDocumentMaster) EPMDocument.newEPMDocument().getMaster();
			PersistenceServerHelper.manager.insert(master);
			EPMMemberLink link = new EPMMemberLink();
			link.setUsedBy(doc);
			link.setUses(master);
			PersistenceServerHelper.manager.insert(link);
			try {
				QueryResult used = EPMStructureHelper.service.navigateUses(doc, null);
				assertEquals(1, used.size());
				assertTrue(PersistenceHelper.isEquivalent(master, (EPMDocumentMaster) used.nextElement()));
				QueryResult links = EPMStructureHelper.service.navigateUsedBy(master, null, false);
				assertEquals(1, links.size());
				assertTrue(links.nextElement() instanceof EPMMemberLink);
				WTArrayList seeds = new WTArrayList();
				seeds.add(master);
				WTKeyedMap users = EPMStructureHelper.service.navigateUsedBy(seeds, null, true);
				assertTrue(((WTSet) users.get(master)).contains(doc));
				WTArrayList docs = new WTArrayList();
				docs.add(doc);
				NavigateCollectors.OtherSideObjects collector = new NavigateCollectors.OtherSideObjects(new WTArrayList());
				for (int i = 0; i < 2; i++)
					assertEquals(1, ((WTArrayList) EPMSrvStructureHelper.service.navigate(docs, EPMMemberLink.class, "uses", null, collector)).size());
			} finally {
				PersistenceServerHelper.manager.remove(link);
				PersistenceServerHelper.manager.remove(doc);
				removeRow(master);
			}
		}
	}

	@Test
	public void imagesWithAncestorsKeepHistoryImages() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "ImagesTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			WTArrayList links = new WTArrayList();
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
				EPMDocument[] docs = new EPMDocument[5];
				for (int i = 0; i < docs.length; i++) {
					EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
					master.setNumber(name + i);
					master.setName(name + i);
					master.setCADName(name + i + ".prt");
					master.setContainerReference(containerRef);
					docs[i] = EPMDocument.newEPMDocument();
					docs[i].setMaster((EPMDocumentMaster) PersistenceHelper.manager.store(master));
					WTContainerHelper.setContainer(docs[i], containerRef);
					FolderHelper.assignLocation(docs[i], cabinet);
					docs[i] = (EPMDocument) PersistenceHelper.manager.store(docs[i]);
				}
				links.add(EPMDerivedRepHistory.newEPMDerivedRepHistory(docs[0], docs[2], 1, true, "a"));
				links.add(EPMDerivedRepRule.newEPMDerivedRepRule(docs[0], docs[3], true));
				links.add(EPMDerivedRepRule.newEPMDerivedRepRule(docs[1], docs[4], true));
				for (int i = 0; i < links.size(); i++)
					PersistenceServerHelper.manager.insert(links.getPersistable(i));
				WTArrayList sources = new WTArrayList();
				sources.add(docs[0]);
				sources.add(docs[1]);
				WTKeyedMap images = EPMStructureHelper.service.getImages(sources, false, true);
				assertTrue(((WTSet) ((List) images.get(docs[0])).get(0)).contains(docs[2]));
				assertTrue(((WTSet) ((List) images.get(docs[1])).get(0)).contains(docs[4]));
			} finally {
				for (int i = 0; i < links.size(); i++)
					PersistenceServerHelper.manager.remove(links.getPersistable(i));
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void containedInKeepsObjectTypeThroughSerialization() throws Exception {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		EPMContainedObjectType type = EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE");
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(EPMDocument.newEPMDocument(), EPMSepFamilyTable.newEPMSepFamilyTable(master, null), "I1", type);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(link);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(type, ((EPMContainedIn) in.readObject()).getObjectType());
		}
	}

	/** Deletes the row directly: removing a CAD document master through the persistence manager needs its semantic key class. */
	private static void removeRow(Persistable object) throws Exception {
		Properties db = new Properties();
		try (InputStream in = EPMStandardStructureServiceTest.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		}
		try (Connection connection = DriverManager.getConnection(db.getProperty("wt.pom.jdbc.url"), db.getProperty("wt.pom.dbUser"),
				db.getProperty("wt.pom.dbPassword"));
				PreparedStatement delete = connection.prepareStatement("DELETE FROM " + SQLDatabasePds.getTableName(object.getClass()) + " WHERE "
						+ SQLPersistenceMap.columnName("thePersistInfo.theObjectIdentifier.id") + " = ?")) {
			delete.setLong(1, PersistenceHelper.getObjectIdentifier(object).getId());
			delete.executeUpdate();
		}
	}
}
