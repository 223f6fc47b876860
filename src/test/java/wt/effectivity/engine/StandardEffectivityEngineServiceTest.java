package wt.effectivity.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.change2.ChangeAction;
import wt.change2.Impacts;
import wt.change2.WTChangeDirective;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.content.ContentHelper;
import wt.content.DataFormat;
import wt.content.HolderToContent;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.fc.collections.WTHashSet;
import wt.part.EffectivityCalculationStatus;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services in this JVM, loads change directives that impact a configuration item with their MSN
 * effectivity (LoadChangeDirective, LoadEff) and has the effectivity engine (service 566) compute the item's
 * configuration: one directive gives one change action with its range; a second, overlapping directive splits it into
 * the slices each stack of directives covers; the log of both steps reads back, and a design solution that fulfils an
 * action gets the action's range on the item's usage link to it.
 */
public class StandardEffectivityEngineServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void directivesSplitTheConfigurationItemIntoRequirements() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(EffectivityEngineHelper.service) instanceof StandardEffectivityEngineService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String number = "CI" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(number);
			Cabinet cabinet = FolderHelper.service.createCabinet(number, (AdminDomainRef) null, "test", WTContainerRef.newWTContainerRef(container));
			WTPart part = part(number, container, cabinet);
			WTPartMaster ci = (WTPartMaster) part.getMaster();
			WTPart solution = part(number + "DS", container, cabinet);
			WTHashSet created = new WTHashSet();
			DataFormat xml = ContentHelper.service.getDataFormatForExtension("XML") != null ? null : DataFormat.newDataFormat("XML");
			if (xml != null) {
				xml.setMimeType("text/xml");
				xml.setExtensions(new Vector(Arrays.asList("XML")));
				xml = (DataFormat) PersistenceHelper.manager.store(xml);
			}
			try {
				WTChangeDirective first = directive(number + "A", ci, "1", "5", created);
				ci = (WTPartMaster) PersistenceHelper.manager.refresh(ci);
				EffectivityEngineHelper.service.calculateConfiguration(ci);
				assertEquals("{" + number + "-0001=1 - 5}", ranges(ci).toString());
				ci = (WTPartMaster) PersistenceHelper.manager.refresh(ci);
				assertEquals(EffectivityCalculationStatus.OK, ci.getEffCalculationStatus());

				directive(number + "B", ci, "3", "8", created);
				EffectivityEngineHelper.service.calculateConfiguration((WTPartMaster) PersistenceHelper.manager.refresh(ci));
				assertEquals("{" + number + "-0001=1 - 2, " + number + "-0002=3 - 5, " + number + "-0003=6 - 8}", ranges(ci).toString());
				assertEquals(first.getNumber(), ((ChangeAction) EffectivityEngineHelper.service.getSetOfReq(ci).get(number + "-0002"))
						.getOldAction().getOwningChangeDirective().getNumber());
				assertEquals(2, EffectivityEngineHelper.service.getEffectivityLog(ci).getRootElement().elements("STEP").size());

				WTPartUsageLink usage = (WTPartUsageLink) PersistenceHelper.manager.store(WTPartUsageLink.newWTPartUsageLink(part, (WTPartMaster) solution.getMaster()));
				((StandardEffectivityEngineService) ServiceFactory.getManagerImpl(EffectivityEngineHelper.service)).fulfillChangeAction(solution,
						(ChangeAction) EffectivityEngineHelper.service.getSetOfReq(ci).get(number + "-0002"));
				assertEquals("3 - 5", EffectivityEngineHelper.service.getCalculatedEffectivityRange((WTPartUsageLink) PersistenceHelper.manager.refresh(usage)));
			} finally {
				created.addAll(EffectivityEngineHelper.service.getSetOfReq(ci).values());
				created.addAll(PersistenceHelper.manager.navigate(ci, "effConfigHolder", CIEffConfigHolderLink.class, false));
				WTHashSet content = new WTHashSet();
				for (QueryResult holders = PersistenceHelper.manager.navigate(ci, "effConfigHolder", CIEffConfigHolderLink.class, true); holders.hasMoreElements();) {
					Persistable holder = (Persistable) holders.nextElement();
					created.add(holder);
					content.addAll(PersistenceHelper.manager.navigate(holder, "theContentItem", HolderToContent.class, false));
				}
				PersistenceHelper.manager.delete(content);
				PersistenceHelper.manager.delete(created);
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				delete(part);
				delete(solution);
				PersistenceHelper.manager.delete(cabinet);
				if (xml != null)
					PersistenceHelper.manager.delete(xml);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static WTPart part(String number, ExchangeContainer container, Cabinet cabinet) throws Exception {
		WTPart part = WTPart.newWTPart(number, number);
		PersistenceHelper.manager.store(part.getMaster());
		InProcessServer.newBranch(part);
		WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation(part, cabinet);
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	private static void delete(WTPart part) throws Exception {
		for (QueryResult links = PersistenceHelper.manager.navigate(part, "uses", WTPartUsageLink.class, false); links.hasMoreElements();)
			PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
		PersistenceHelper.manager.delete(part);
		InProcessServer.removeBranch(part.getIterationInfo().getBranchId());
		PersistenceHelper.manager.delete(part.getMaster());
	}

	private static WTChangeDirective directive(String number, WTPartMaster ci, String start, String end, WTHashSet created) throws Exception {
		InProcessServer.load(Arrays.asList("ChangeDirective~create~wt.change2.LoadChangeDirective.createChangeDirective~number~impactedPartNumbers",
				"MSNEffectivity~create~wt.eff.LoadEff.createChangeDirectiveMSNEffectivity~changeDirectiveNumber~effContextNumber~startNumber~endNumber"),
				Arrays.asList("ChangeDirective," + number + "," + ci.getNumber(), "MSNEffectivity," + number + "," + ci.getNumber() + "," + start + "," + end),
				null, new Hashtable());
		WTChangeDirective directive = EffectivityEngineHelper.service.findWtCIN(number);
		created.add(directive);
		created.addAll(PersistenceHelper.manager.navigate(directive, "roleBObject", Impacts.class, false));
		assertEquals(EffectivityCalculationStatus.NOT_CALC, ((WTPartMaster) PersistenceHelper.manager.refresh(ci)).getEffCalculationStatus());
		return directive;
	}

	private static Map<String, String> ranges(WTPartMaster ci) throws Exception {
		Map<String, String> ranges = new TreeMap<String, String>();
		Hashtable actions = EffectivityEngineHelper.service.getSetOfReq(ci);
		for (Object name : actions.keySet())
			ranges.put((String) name, EffectivityEngineHelper.service.getCalculatedEffectivityRange((ChangeAction) actions.get(name)));
		return ranges;
	}
}
