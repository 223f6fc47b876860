package wt.associativity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;

/**
 * Starts the services of wt.services.properties in this JVM and links a downstream (Manufacturing) part to its upstream
 * (Engineering) equivalent
 * through the BOM service; the link is found from the upstream part, and a second link between the same parts is
 * refused.
 */
public class StandardBomServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void equivalenceLinkIsFoundFromUpstreamAndNotRepeated() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(WTAssociativityHelper.service) instanceof StandardBomService);
		assertTrue(ServiceFactory.getManagerImpl(ServiceFactory.getService(AssociativeService.class)) instanceof StandardAssociativeService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BomTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("BomTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<WTPart> parts = new ArrayList<WTPart>();
			try {
				WTPart upstream = storePart("up", "Engineering", container, cabinet, parts);
				WTPart downstream = storePart("down", "Manufacturing", container, cabinet, parts);
				WTAssociativityHelper.service.createEquivalenceLinks(new WTPart[] { downstream }, new WTPart[] { upstream });
				QueryResult found = WTAssociativityHelper.service.findDownstreamEquivalent(upstream);
				assertTrue(found.hasMoreElements());
				while (found.hasMoreElements())
					assertEquals(PersistenceHelper.getObjectIdentifier(downstream), PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
				try {
					WTAssociativityHelper.service.createEquivalenceLinks(new WTPart[] { downstream }, new WTPart[] { upstream });
					fail("the same parts were linked twice");
				} catch (WTException expected) {
				}
			} finally {
				deleteAll(parts, cabinet, container);
			}
		}
	}

	@Test
	public void loadedEquivalenceLinkJoinsPartsFoundByNumberAndView() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BomLoadTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("BomLoadTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<WTPart> parts = new ArrayList<WTPart>();
			try {
				WTPart upstream = storePart("up", "Engineering", container, cabinet, parts);
				WTPart downstream = storePart("down", "Manufacturing", container, cabinet, parts);
				InProcessServer.load(Arrays.asList(
						"EquivalenceLink~create~wt.associativity.LoadAssociativityLinks.createEquivalenceLink~parentNumber~parentView~childNumber~childView~description"),
						Arrays.asList("EquivalenceLink," + downstream.getNumber() + ",Manufacturing," + upstream.getNumber() + ",Engineering,loaded"), null, new Hashtable());
				QueryResult found = WTAssociativityHelper.service.findDownstreamEquivalent(upstream);
				assertEquals(PersistenceHelper.getObjectIdentifier(downstream), PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
				QueryResult links = PersistenceHelper.manager.navigate(upstream, EquivalenceLink.DOWNSTREAM_ROLE, EquivalenceLink.class, false);
				assertEquals("loaded", ((EquivalenceLink) links.nextElement()).getDescription());
			} finally {
				deleteAll(parts, cabinet, container);
			}
		}
	}

	@Test
	public void typeDefOfALoadRowGivesATypedObjectItsType() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BomTypeTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("BomTypeTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTTypeDefinition definition = WTTypeDefinition.newWTTypeDefinition(WTPart.class.getName(), WTPart.class.getName());
			definition.setMaster((Mastered) PersistenceHelper.manager.store(definition.getMaster()));
			InProcessServer.newBranch(definition);
			FolderHelper.assignLocation(definition, cabinet);
			definition = (WTTypeDefinition) PersistenceHelper.manager.store(definition);
			try {
				Hashtable attributes = new Hashtable();
				attributes.put("typeDef", WTPart.class.getName());
				WTPart part = (WTPart) LoadAssociativityLinks.setType(attributes, new Hashtable(), WTPart.newWTPart("typed", "typed"));
				assertEquals(definition.getBranchIdentifier(), part.getTypeDefinitionReference().getKey().getBranchId());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				Persistable master = (Persistable) definition.getMaster();
				PersistenceHelper.manager.delete(definition);
				PersistenceHelper.manager.delete(master);
				InProcessServer.removeBranch(definition.getBranchIdentifier());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void equivalentsAreFoundForEveryReferenceWithoutViews() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("BomFindTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("BomFindTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			List<WTPart> parts = new ArrayList<WTPart>();
			try {
				WTPart[] upstreams = { storePart("up", "Engineering", container, cabinet, parts), storePart("up", "Engineering", container, cabinet, parts) };
				WTAssociativityHelper.service.createEquivalenceLinks(new WTPart[] { storePart("down", "Manufacturing", container, cabinet, parts) }, upstreams);
				QueryResult[][] found = WTAssociativityHelper.service.findEquivalent(
						new ObjectReference[] { ObjectReference.newObjectReference(upstreams[0]), ObjectReference.newObjectReference(upstreams[1]) },
						new ViewReference[2][0], new ViewReference[2][0], false, true);
				for (int i = 0; i < upstreams.length; i++)
					assertEquals(1, found[i][0].size());
			} finally {
				deleteAll(parts, cabinet, container);
			}
		}
	}

	private static void deleteAll(List<WTPart> parts, Cabinet cabinet, ExchangeContainer container) throws Exception {
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		for (WTPart part : parts) {
			for (QueryResult links = PersistenceHelper.manager.navigate(part, EquivalenceLink.DOWNSTREAM_ROLE, EquivalenceLink.class, false); links.hasMoreElements();)
				PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
		}
		for (WTPart part : parts)
			InProcessServer.removeWithBranch(part);
		PersistenceHelper.manager.delete(cabinet);
		InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
	}

	private static WTPart storePart(String prefix, String view, ExchangeContainer container, Cabinet cabinet, List<WTPart> parts)
			throws Exception {
		WTPart part = WTPart.newWTPart(prefix + System.nanoTime(), prefix);
		ViewHelper.assignToView(part, ViewHelper.service.getView(view));
		WTContainerHelper.setContainer(part, WTContainerRef.newWTContainerRef(container));
		FolderHelper.assignLocation(part, cabinet);
		part = (WTPart) PersistenceHelper.manager.store(part);
		parts.add(part);
		return part;
	}
}
