package wt.epm.alternaterep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.ReviseOptions;
import wt.epm.structure.EPMMemberLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * The alternate representation manager (service 308) keeps the representations of a CAD document: one stored without
 * an end item result rule is refused when its transaction ends; one with its computed result rules is kept, and
 * revising the document copies it, with its rules, onto the new version (the NEW_ITERATION listener); its result rules
 * follow the member structure of the assembly.
 */
public class EPMStandardAlternateRepManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	/**
	 * The result rules follow the member structure of the assembly: the rule of the highest order reaching an
	 * occurrence wins, an excluded member's own members get none, and a rule is defined where its scope is the
	 * occurrence.
	 */
	@Test
	public void computesResultRulesOverTheMemberStructure() throws Exception {
		EPMAlternateRepManager manager = ServiceFactory.getService(EPMAlternateRepManager.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("AltRepRules" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("AltRepRules" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument assembly = document(containerRef, cabinet, ".asm");
				EPMDocument excluded = document(containerRef, cabinet, ".asm");
				EPMDocument included = document(containerRef, cabinet, ".prt");
				EPMDocument hidden = document(containerRef, cabinet, ".prt");
				member(assembly, excluded, "1");
				member(assembly, included, "2");
				member(excluded, hidden, "3");
				WTArrayList rules = new WTArrayList();
				rules.add(EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("INCLUDE"),
						EPMRepRuleType.toEPMRepRuleType("GRAPHICS_REP"), null, -1, null, 1));
				rules.add(EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"),
						EPMRepRuleType.toEPMRepRuleType("DEFAULT_ENVELOPE"), new String[] { RuleProcessorUtil.ROOTNODEPATH, "1" }, -1, null, 2));

				Transaction trx = new Transaction();
				WTCollection results;
				try {
					trx.start();
					AlternateRepresentation rep = manager.createAlternateRepresentation(assembly, rules);
					results = manager.computeResultRules(rep, assembly, null, true);
					trx.commit();
					trx = null;
				} finally {
					if (trx != null)
						trx.rollback();
				}
				Map<String, EPMResultRule> byId = new HashMap<String, EPMResultRule>();
				for (Iterator each = results.persistableIterator(); each.hasNext();) {
					EPMResultRule rule = (EPMResultRule) each.next();
					byId.put(rule.getUniqueNDID(), rule);
				}
				assertEquals(3, byId.size());
				assertEquals(EPMRuleActionType.toEPMRuleActionType("INCLUDE"), byId.get(null).getActionType());
				assertEquals(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"), byId.get("1").getActionType());
				assertTrue(byId.get("1").isDefined());
				assertEquals(EPMRuleActionType.toEPMRuleActionType("INCLUDE"), byId.get("2").getActionType());
				assertFalse(byId.get("2").isDefined());
				assertTrue(PersistenceHelper.isEquivalent(byId.get(null), byId.get("2").getParent()));
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * A rule scoped to a deep occurrence reaches it through a parent that no rule reaches: that parent gets an undefined
	 * result rule of the default action.
	 */
	@Test
	public void reachesADeepScopeThroughAParentWithoutRule() throws Exception {
		EPMAlternateRepManager manager = ServiceFactory.getService(EPMAlternateRepManager.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("AltRepDeep" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("AltRepDeep" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument assembly = document(containerRef, cabinet, ".asm");
				EPMDocument sub = document(containerRef, cabinet, ".asm");
				member(assembly, sub, "1");
				member(sub, document(containerRef, cabinet, ".prt"), "3");
				WTArrayList rules = new WTArrayList();
				rules.add(EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"),
						EPMRepRuleType.toEPMRepRuleType("DEFAULT_ENVELOPE"), new String[] { RuleProcessorUtil.ROOTNODEPATH, "1", "3" }, -1, null, 1));

				Transaction trx = new Transaction();
				WTCollection results;
				try {
					trx.start();
					AlternateRepresentation rep = manager.createAlternateRepresentation(assembly, rules);
					results = manager.computeResultRules(rep, assembly, null, true);
					trx.commit();
					trx = null;
				} finally {
					if (trx != null)
						trx.rollback();
				}
				Map<String, EPMResultRule> byId = new HashMap<String, EPMResultRule>();
				for (Iterator each = results.persistableIterator(); each.hasNext();) {
					EPMResultRule rule = (EPMResultRule) each.next();
					byId.put(rule.getUniqueNDID(), rule);
				}
				assertEquals(3, byId.size());
				assertEquals(EPMRuleActionType.getEPMRuleActionTypeDefault(), byId.get("1").getActionType());
				assertFalse(byId.get("1").isDefined());
				assertEquals(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"), byId.get("3").getActionType());
				assertTrue(byId.get("3").isDefined());
				assertTrue(PersistenceHelper.isEquivalent(byId.get("1"), byId.get("3").getParent()));
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static EPMDocument document(WTContainerRef containerRef, Cabinet cabinet, String extension) throws Exception {
		String number = "AR" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + extension);
		master.setContainerReference(containerRef);
		master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster(master);
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}

	private static void member(EPMDocument assembly, EPMDocument member, String uniqueNDId) throws Exception {
		EPMMemberLink link = EPMMemberLink.newEPMMemberLink(assembly, (EPMDocumentMaster) member.getMaster());
		link.setUniqueNDId(uniqueNDId);
		PersistenceServerHelper.manager.insert(link);
	}

	@Test
	public void keepsRepresentationsAndCopiesThemOnRevise() throws Exception {
		EPMAlternateRepManager manager = ServiceFactory.getService(EPMAlternateRepManager.class);
		assertTrue(ServiceFactory.getManagerImpl(manager) instanceof EPMStandardAlternateRepManager);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("AltRepTest" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("AltRepTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument document = document(containerRef, cabinet, ".asm");

				try {
					manager.createAlternateRepresentation(document);
					fail();
				} catch (WTException expected) {
				}
				assertNull(representations(manager, document));

				AlternateRepresentation rep;
				Transaction trx = new Transaction();
				try {
					trx.start();
					rep = manager.createAlternateRepresentation(document);
					manager.computeResultRules(rep, document, null, true);
					trx.commit();
					trx = null;
				} finally {
					if (trx != null)
						trx.rollback();
				}
				WTCollection reps = representations(manager, document);
				assertEquals(1, reps.size());
				assertTrue(reps.contains(rep));
				assertTrue(hasEndItemRule(rep));

				WTKeyedMap batch = new WTKeyedHashMap();
				batch.put(document, new ReviseOptions());
				EPMDocument revised = (EPMDocument) EPMDocumentHelper.service.reviseAll(batch).get(document);
				WTCollection copies = representations(manager, revised);
				assertEquals(1, copies.size());
				AlternateRepresentation copy = (AlternateRepresentation) copies.persistableIterator().next();
				assertFalse(PersistenceHelper.isEquivalent(rep, copy));
				assertTrue(hasEndItemRule(copy));
				assertTrue(hasEndItemRule(rep));
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * Definition rules set on a representation that has none stored yet are saved.
	 */
	@Test
	public void setsDefinitionRulesOnARepresentationWithoutAny() throws Exception {
		EPMAlternateRepManager manager = ServiceFactory.getService(EPMAlternateRepManager.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("AltRepSet" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("AltRepSet" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument document = document(containerRef, cabinet, ".asm");
				AlternateRepresentation rep;
				Transaction trx = new Transaction();
				try {
					trx.start();
					rep = manager.createAlternateRepresentation(document);
					manager.computeResultRules(rep, document, null, true);
					trx.commit();
					trx = null;
				} finally {
					if (trx != null)
						trx.rollback();
				}
				WTArrayList rules = new WTArrayList();
				rules.add(EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("INCLUDE"),
						EPMRepRuleType.toEPMRepRuleType("GRAPHICS_REP"), null, -1, null, 1));
				WTKeyedMap repToRules = new WTKeyedHashMap();
				repToRules.put(rep, rules);
				manager.setDefinitionRules(repToRules);
				WTArrayList reps = new WTArrayList();
				reps.add(rep);
				Map<AlternateRepresentation, Collection<AlternateRepRule>> stored = EPMStandardAlternateRepManager.getAlternateRepRules(reps, EPMDefinitionRule.class);
				assertEquals(1, stored.get(rep) == null ? 0 : stored.get(rep).size());
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static WTCollection representations(EPMAlternateRepManager manager, EPMDocument document) throws WTException {
		WTArrayList containers = new WTArrayList();
		containers.add(document);
		return (WTCollection) manager.getAlternateRepresentations(containers).get(document);
	}

	private static boolean hasEndItemRule(AlternateRepresentation rep) throws WTException {
		WTArrayList reps = new WTArrayList();
		reps.add(rep);
		Map<AlternateRepresentation, Collection<AlternateRepRule>> rules = EPMStandardAlternateRepManager.getAlternateRepRules(reps, EPMResultRule.class);
		if (rules == null || rules.get(rep) == null)
			return false;
		for (AlternateRepRule rule : rules.get(rep))
			if (((EPMResultRule) rule).getUniqueNDID() == null)
				return true;
		return false;
	}
}
