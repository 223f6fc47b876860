package wt.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services as a method server does and saves a part as a new one through the enterprise service (564): the
 * copy is stored under its own number, made from the original, which it names as its source.
 */
public class StandardEnterpriseServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void savedCopyIsMadeFromTheOriginal() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "SaveAsTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container));
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart original = WTPart.newWTPart(name, "original");
				WTContainerHelper.setContainer(original, WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(original, cabinet);
				original = (WTPart) PersistenceHelper.manager.store(original);
				stored.add(original);
				WTPart copy = (WTPart) EnterpriseHelper.service.newCopy(original);
				copy.setNumber(name + "c");
				copy = (WTPart) EnterpriseHelper.service.saveCopy(original, copy);
				stored.add(0, copy);
				for (QueryResult links = PersistenceHelper.manager.navigate(copy, "original", MadeFromLink.class, false); links.hasMoreElements();)
					stored.add(0, (Persistable) links.nextElement());
				assertEquals(name + "c", ((WTPart) PersistenceHelper.manager.refresh(copy)).getNumber());
				assertEquals(PersistenceHelper.getObjectIdentifier(original), PersistenceHelper.getObjectIdentifier(EnterpriseHelper.service.navigateMadeFrom(copy)));
			}
			finally {
				for (Persistable each : stored) {
					if (each instanceof WTPart)
						InProcessServer.removeWithBranch((WTPart) each);
					else
						PersistenceServerHelper.manager.remove(each);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void copyRulesCrossAnObjectStreamWhole() throws Exception {
		CopyRules rules = new CopyRules(false);
		rules.addRelationship(WTPart.class, MadeFromLink.class, "original");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(rules);
		}
		CopyRules read = (CopyRules) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Collections.singletonList("original"), read.getRelationshipRoles(WTPart.class, MadeFromLink.class));
		assertNull(read.getRelationshipRoles(String.class, MadeFromLink.class));
	}

	@Test
	public void subclassRuleLeavesTheSuperclassRuleAlone() throws Exception {
		CopyRules rules = new CopyRules(false);
		rules.addMadeFromRule(RevisionControlled.class, true);
		rules.addMadeFromRule(WTPart.class, false);
		assertTrue(rules.getMadeFrom(RevisionControlled.class));
		assertFalse(rules.getMadeFrom(WTPart.class));

		CopyMultiRules multiRules = new CopyMultiRules(false);
		multiRules.addRelationship(RevisionControlled.class, MadeFromLink.class, "original");
		multiRules.addRelationship(WTPart.class, MadeFromLink.class, "copy");
		assertFalse(multiRules.getRelationship(RevisionControlled.class, MadeFromLink.class, "copy"));
		assertTrue(multiRules.getRelationship(WTPart.class, MadeFromLink.class, "copy"));
	}
}
