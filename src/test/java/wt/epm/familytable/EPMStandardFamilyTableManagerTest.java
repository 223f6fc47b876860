package wt.epm.familytable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMFamily;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMContainedObjectType;
import wt.epm.structure.EPMVariantLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.ManagedBaseline;
import wt.util.WTException;

/**
 * Starts the services of wt.services.properties in this JVM: the family table service refuses (with its own message,
 * not a query error) a second link of a document into a family table and a link into a family table of another
 * master; its POST_STORE listener finds both through the EPM query language. Deleting a family table that still has a
 * member is refused as a conflict: its PRE_DELETE listener reads (family table, document) rows in the order selected.
 * A family built from a table and its member without the master check is complete.
 * A merge copy forward points the variant link of a moved document at the top generic's master of the new table.
 * A member query limited to a baseline finds the family table in it. A family table checked out to a sandbox on its
 * own is checked in with the members of its working copy.
 */
public class EPMStandardFamilyTableManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static EPMSepFamilyTable familyTable() throws WTException {
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
				EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
		PersistenceServerHelper.manager.insert(master);
		EPMSepFamilyTable familyTable = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
		PersistenceServerHelper.manager.insert(familyTable);
		return familyTable;
	}

	private static void refused(EPMContainedIn link) {
		try {
			PersistenceHelper.manager.store(link);
			fail();
		} catch (WTException e) {
			assertEquals(WTException.class, e.getClass());
		}
	}

	@Test
	public void refusesDuplicateAndOtherMasterMembership() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EPMFamilyTableHelper.manager) instanceof EPMStandardFamilyTableManager);
		EPMContainedObjectType type = EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE");
		EPMDocument instance = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable first = familyTable();
		EPMSepFamilyTable other = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, first, "I1", type);
		try {
			PersistenceHelper.manager.store(link);
			refused(EPMContainedIn.newEPMContainedIn(instance, first, "I1", type));
			refused(EPMContainedIn.newEPMContainedIn(instance, other, "I1", type));
		} finally {
			for (Persistable each : new Persistable[] { link, instance, first, first.getMaster(), other, other.getMaster() })
				if (PersistenceHelper.isPersistent(each))
					PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void refusesDeletingFamilyTableWithMember() throws Exception {
		EPMDocument instance = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable table = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, table, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			PersistenceHelper.manager.delete(table);
			fail();
		} catch (EPMNonOverrideableConflictException expected) {
		} finally {
			for (Persistable each : new Persistable[] { link, instance, table, table.getMaster() })
				PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void familyWithoutMasterCheckIsComplete() throws Exception {
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber("F" + System.nanoTime());
		PersistenceServerHelper.manager.insert(master);
		EPMDocument instance = EPMDocument.newEPMDocument();
		instance.setMaster(master);
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable table = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, table, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		try {
			assertTrue(new EPMFamily(table, new ArrayList(Arrays.asList(instance))).isComplete());
		} finally {
			for (Persistable each : new Persistable[] { link, instance, master, table, table.getMaster() })
				PersistenceServerHelper.manager.remove(each);
		}
	}

	@Test
	public void memberQueryLimitsFamilyTablesToBaseline() throws Exception {
		EPMDocument instance = EPMDocument.newEPMDocument();
		PersistenceServerHelper.manager.insert(instance);
		EPMSepFamilyTable table = familyTable();
		EPMContainedIn link = EPMContainedIn.newEPMContainedIn(instance, table, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE"));
		PersistenceServerHelper.manager.insert(link);
		ManagedBaseline baseline = new ManagedBaseline();
		PersistenceServerHelper.manager.insert(baseline);
		BaselineMember member = new BaselineMember();
		member.setRoleAObject(baseline);
		member.setRoleBObject(table);
		PersistenceServerHelper.manager.insert(member);
		try {
			QueryResult result = EPMFamily.createQueryByMember(instance).onlyFamilyTableInBaseline(baseline).returnFamilyTableIds().execute();
			assertEquals(1, result.size());
		} finally {
			for (Persistable each : new Persistable[] { member, baseline, link, instance, table, table.getMaster() })
				PersistenceServerHelper.manager.remove(each);
		}
	}

	private static EPMDocument document(int familyTableStatus, EPMDocumentMaster master, WTContainerRef containerRef) throws Exception {
		EPMDocument document = EPMDocument.newEPMDocument();
		if (master == null) {
			master = (EPMDocumentMaster) document.getMaster();
			master.setNumber("FT" + System.nanoTime());
			master.setCADName(master.getNumber() + ".prt");
			master.setContainerReference(containerRef);
			PersistenceServerHelper.manager.insert(master);
		}
		document.setMaster(master);
		WTContainerHelper.setContainer(document, containerRef);
		document.setFamilyTableStatus(familyTableStatus);
		PersistenceServerHelper.manager.insert(document);
		return document;
	}

	@Test
	public void mergePointsMovedVariantLinksAtTopGeneric() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(InProcessServer.storeWithDomains("FT" + System.nanoTime()));
			EPMContainedObjectType type = EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE");
			EPMSepFamilyTable oldTable = familyTable();
			EPMSepFamilyTable newTable = familyTable();
			EPMDocument topGeneric = document(2, null, containerRef);
			PersistenceServerHelper.manager.insert(EPMContainedIn.newEPMContainedIn(topGeneric, newTable, "G", type));
			EPMDocument oldVariant = document(1, null, containerRef);
			EPMDocument oldGeneric = document(1, null, containerRef);
			PersistenceServerHelper.manager.insert(EPMContainedIn.newEPMContainedIn(oldVariant, oldTable, "I1", type));
			PersistenceServerHelper.manager.insert(EPMContainedIn.newEPMContainedIn(oldGeneric, oldTable, "I2", type));
			PersistenceServerHelper.manager.insert(EPMVariantLink.newEPMVariantLink(oldVariant, (EPMDocumentMaster) oldGeneric.getMaster()));
			EPMDocument newVariant = document(1, (EPMDocumentMaster) oldVariant.getMaster(), containerRef);
			Map documentMap = new HashMap();
			documentMap.put(Long.valueOf(PersistenceHelper.getObjectIdentifier(oldVariant).getId()), newVariant);
			documentMap.put(Long.valueOf(PersistenceHelper.getObjectIdentifier(oldGeneric).getId()), document(1, (EPMDocumentMaster) oldGeneric.getMaster(), containerRef));
			WTValuedHashMap tableMap = new WTValuedHashMap();
			tableMap.put(oldTable, newTable);

			EPMFamilyCopyForwardHelper.copyMergeFamilyTables(tableMap, documentMap);

			QuerySpec query = new QuerySpec(EPMVariantLink.class);
			query.appendWhere(new SearchCondition(EPMVariantLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier(newVariant).getId())), new int[] { 0 });
			QueryResult links = PersistenceHelper.manager.find(query);
			assertEquals(1, links.size());
			assertTrue(PersistenceHelper.isEquivalent(topGeneric.getMaster(), ((EPMVariantLink) links.nextElement()).getRoleBObject()));
		}
		finally {
			transaction.rollback();
		}
	}

	@Test
	public void sandboxCheckinCopiesFamilyTableMembers() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("FT" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			InProcessServer.setSiteContainer(container);
			WTContainerRef sandbox = WTContainerRef.newWTContainerRef(container);
			EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster("ft" + System.nanoTime(),
					EPMAuthoringAppType.toEPMAuthoringAppType("PROE"));
			PersistenceServerHelper.manager.insert(master);
			EPMSepFamilyTable original = EPMSepFamilyTable.newEPMSepFamilyTable(master, null);
			original.setContainerReference(sandbox);
			FolderHelper.assignLocation(original, FolderHelper.service.createCabinet("FT" + System.nanoTime(), container.getDefaultDomainReference(), "test", sandbox));
			original = (EPMSepFamilyTable) PersistenceHelper.manager.store(original);
			WTHashSet originals = new WTHashSet();
			originals.add(original);
			EPMSepFamilyTable working = (EPMSepFamilyTable) ((ObjectReference) SandboxHelper.service.checkout(originals, sandbox, null, null, false)
					.get(ObjectReference.newObjectReference(original))).getObject();
			EPMDocument instance = document(1, null, sandbox);
			PersistenceServerHelper.manager.insert(EPMContainedIn.newEPMContainedIn(instance, working, "I1", EPMContainedObjectType.toEPMContainedObjectType("FAMILYINSTANCE")));
			WTKeyedHashMap toCheckin = new WTKeyedHashMap();
			toCheckin.put(working, null);
			EPMSepFamilyTable checkedIn = (EPMSepFamilyTable) ((ObjectReference) SandboxHelper.service.checkin(toCheckin, null, null, false)
					.get(ObjectReference.newObjectReference(working))).getObject();

			assertEquals(1, EPMFamily.getFamilyTableMembersList(Arrays.asList(checkedIn)).size());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
