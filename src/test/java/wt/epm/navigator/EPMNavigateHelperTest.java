package wt.epm.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.build.BuildSource;
import wt.epm.navigator.relationship.BuildRules;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.navigation.NavigationUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;

/**
 * Starts the services of wt.services.properties in this JVM and navigates stored usage links
 * through EPMNavigateHelper and LinkRelationship, from the using part to the used master and
 * back from the master to the part, and as navigation units (part, usage link, master); the parts' build rules (by version, directly and via model
 * items) are none.
 */
public class EPMNavigateHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void linkRelationshipNavigatesBothRoles() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("NavTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("NavTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<ControlBranch> branches = new ArrayList<ControlBranch>();
			List<Persistable> stored = new ArrayList<Persistable>();
			try {
				WTPart assembly = InProcessServer.storePart("asm", container, cabinet, branches, stored);
				WTPart component = InProcessServer.storePart("cmp", container, cabinet, branches, stored);
				WTPart other = InProcessServer.storePart("oth", container, cabinet, branches, stored);
				WTPartUsageLink link = (WTPartUsageLink) PersistenceHelper.manager.store(
						WTPartUsageLink.newWTPartUsageLink(assembly, (WTPartMaster) component.getMaster()));
				stored.add(0, link);

				WTArrayList seeds = new WTArrayList();
				seeds.add(assembly);
				seeds.add(other);
				WTKeyedHashMap uses = EPMNavigateHelper.navigate(seeds,
						new LinkRelationship(WTPart.class, WTPartMaster.class, WTPartUsageLink.class),
						new CollectItem[] { CollectItem.SEED_ID, CollectItem.OTHERSIDE }).getResults(new WTKeyedHashMap());
				assertEquals(1, uses.size());
				WTHashSet used = (WTHashSet) uses.get(PersistenceHelper.getObjectIdentifier(assembly));
				assertEquals(1, used.size());
				assertTrue(used.contains(PersistenceHelper.getObjectIdentifier(link.getRoleBObject())));

				WTHashSet users = EPMNavigateHelper.navigate(link.getRoleBObject(),
						new LinkRelationship(WTPartMaster.class, WTPart.class, WTPartUsageLink.class),
						CollectItem.OTHERSIDE).getResults(new WTHashSet());
				assertEquals(1, users.size());
				assertTrue(users.contains(PersistenceHelper.getObjectIdentifier(assembly)));

				List<NavigationUnit> units = EPMNavigateHelper.navigate(seeds,
						new LinkRelationship(WTPart.class, WTPartMaster.class, WTPartUsageLink.class),
						CollectItem.SEED_ID, CollectItem.LINK, CollectItem.OTHERSIDE).getNavigationUnits();
				assertEquals(1, units.size());
				NavigationUnit unit = units.get(0);
				assertTrue(PersistenceHelper.isEquivalent(assembly, unit.getStartNode()));
				assertTrue(PersistenceHelper.isEquivalent(component.getMaster(), unit.getEndNode()));
				Set<WTPartUsageLink> links = unit.getChildrn(assembly, WTPartUsageLink.class, true);
				assertEquals(1, links.size());
				assertTrue(PersistenceHelper.isEquivalent(link, links.iterator().next()));

				BuildRules built = new BuildRules(WTPart.class, BuildSource.class);
				built.setNavigateViaModelItems(true);
				assertTrue(EPMNavigateHelper.navigate(seeds, built, CollectItem.SEED_ID, CollectItem.OTHERSIDE).getRawResults().isEmpty());
			} finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}
}
