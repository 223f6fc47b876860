package wt.epm.filter;

import static org.junit.Assert.assertEquals;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMAlternateRepManager;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMDefinitionRuleType;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.filter.FilteredStatus;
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
import wt.spatial.BoxSpatialCriteria;
import wt.spatial.SpatialFilterMethod;
import wt.spatial.SpatialFilterType;
import wt.spatial.SpatialStructFilter;

/**
 * A representation's FILTER rule with a SPACE statement becomes a spatial navigation filter through the delegate that
 * service.properties names for SPACE, and back into the same statement; the delegate keeps or filters an occurrence by
 * where its placed bounds lie against the filter's space.
 */
public class EPMSpatialNavigationFilterDelegateTest {

	private static final String BOX = "SPACE NOT IN BOX [-1400.0,-1200.0],[100.0,300.0],[-59.0,411.0]";

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void makesSpatialFiltersOfSpaceRules() throws Exception {
		EPMAlternateRepManager manager = ServiceFactory.getService(EPMAlternateRepManager.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName("SpatialRules" + System.nanoTime());
			container = InProcessServer.storeWithOrganization(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet("SpatialRules" + System.nanoTime(), container.getDefaultDomainReference(), "test", containerRef);
				InProcessServer.setSiteContainer(container);
				EPMDocument assembly = document(containerRef, cabinet);
				EPMDefinitionRule space = EPMDefinitionRule.newEPMDefinitionRule(EPMRuleActionType.toEPMRuleActionType("EXCLUDE"),
						EPMRepRuleType.toEPMRepRuleType(null), new String[] { RuleProcessorUtil.ROOTNODEPATH }, -1, BOX, 1);
				space.setRuleType(EPMDefinitionRuleType.toEPMDefinitionRuleType("FILTER"));
				WTArrayList rules = new WTArrayList();
				rules.add(space);
				AlternateRepresentation rep;
				Transaction trx = new Transaction();
				try {
					trx.start();
					rep = manager.createAlternateRepresentation(assembly, rules);
					manager.computeResultRules(rep, assembly, null, true);
					trx.commit();
					trx = null;
				} finally {
					if (trx != null)
						trx.rollback();
				}
				WTArrayList reps = new WTArrayList();
				reps.add(rep);
				WTCollection filters = (WTCollection) manager.getNavigationFilters(reps).get(rep);
				assertEquals(1, filters.size());
				SpatialStructFilter filter = (SpatialStructFilter) filters.persistableIterator().next();
				assertEquals(SpatialFilterType.BOX, filter.getRule().getSpatialType());
				assertEquals(SpatialFilterMethod.FULLY_IN, filter.getRule().getSpatialMethod());
				BoxSpatialCriteria box = filter.getRule().getBox();
				assertEquals(-1400.0, box.getXMin(), 0.0);
				assertEquals(411.0, box.getZMax(), 0.0);
				assertEquals(BOX, ((EPMDefinitionRule) new EPMSpatialNavigationFilterDelegate().getRuleFromFilter(filter)).getStatement());
			} finally {
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * Excluding what is not in a box: partially, a part that only meets the box is filtered and one inside kept; fully,
	 * only what lies wholly outside is filtered, such as a part that its transform places away from the box.
	 */
	@Test
	public void filtersByPlacedBounds() throws Exception {
		EPMSpatialNavigationFilterDelegate delegate = new EPMSpatialNavigationFilterDelegate();
		EPMRuleActionType exclude = EPMRuleActionType.toEPMRuleActionType("EXCLUDE");
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		BoundsWithOctree target = new BoundsWithOctree(new BoundingBox(new Point3d(0, 0, 0), new Point3d(10, 10, 10)), null, identity);
		BoundsWithOctree inside = new BoundsWithOctree(new BoundingBox(new Point3d(1, 1, 1), new Point3d(2, 2, 2)), null, identity);
		BoundsWithOctree across = new BoundsWithOctree(new BoundingBox(new Point3d(8, 8, 8), new Point3d(12, 12, 12)), null, identity);
		Matrix4d away = new Matrix4d(identity);
		away.setTranslation(new Vector3d(100, 0, 0));
		BoundsWithOctree moved = new BoundsWithOctree(new BoundingBox(new Point3d(1, 1, 1), new Point3d(2, 2, 2)), null, away);

		assertEquals(FilteredStatus.NOT_FILTERED, delegate.filter(target, inside, false, false, false, exclude, false));
		assertEquals(FilteredStatus.FILTERED, delegate.filter(target, across, false, false, false, exclude, false));
		assertEquals(FilteredStatus.NOT_FILTERED, delegate.filter(target, across, true, false, false, exclude, false));
		assertEquals(FilteredStatus.FILTERED, delegate.filter(target, moved, true, false, true, exclude, false));
	}

	private static EPMDocument document(WTContainerRef containerRef, Cabinet cabinet) throws Exception {
		String number = "SP" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".asm");
		master.setContainerReference(containerRef);
		master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster(master);
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}
}
