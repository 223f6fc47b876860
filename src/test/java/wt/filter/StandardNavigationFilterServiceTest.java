package wt.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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
import wt.folder.IteratedFolderMemberLink;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;

/**
 * Starts the services of wt.services.properties in this JVM and registers two options filter templates to one
 * container through NavigationFilterHelper.service: the container keeps a single link of that filter type, moved to
 * the template registered last, and the service finds a template by name, type and container.
 */
public class StandardNavigationFilterServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void registeringATemplateReplacesTheLinkOfItsType() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(NavigationFilterHelper.service) instanceof StandardNavigationFilterService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "NFT" + System.nanoTime();
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName(name);
			container = InProcessServer.storeWithDomains(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			List<NavigationFilterTemplate> templates = new ArrayList<NavigationFilterTemplate>();
			try {
				for (String suffix : new String[] { "a", "b" }) {
					NavigationFilterTemplate template = NavigationFilterTemplate.newNavigationFilterTemplate(name + suffix,
							NavigationFilterType.OPTIONS);
					template.setContainer(container);
					FolderHelper.assignLocation(template, cabinet);
					templates.add((NavigationFilterTemplate) PersistenceHelper.manager.store(template));
				}
				assertTrue(PersistenceHelper.isEquivalent(templates.get(1), NavigationFilterHelper.service.findFilterTemplate(
						name + "b", NavigationFilterType.OPTIONS, WTContainerRef.newWTContainerRef(container))));

				NavigationFilterHelper.service.registerFilterTemplate(container, templates.get(0));
				NavigationFilterHelper.service.registerFilterTemplate(container, templates.get(1));
				QueryResult links = PersistenceHelper.manager.navigate(container, "roleBObject", RegisteredNFTLink.class, false);
				assertEquals(1, links.size());
				assertTrue(PersistenceHelper.isEquivalent(templates.get(1), ((RegisteredNFTLink) links.nextElement()).getRoleBObject()));
			} finally {
				for (QueryResult links = PersistenceHelper.manager.navigate(container, "roleBObject", RegisteredNFTLink.class,
						false); links.hasMoreElements();)
					PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (NavigationFilterTemplate template : templates) {
					PersistenceServerHelper.manager.remove(template);
					QuerySpec memberships = new QuerySpec(IteratedFolderMemberLink.class);
					memberships.appendWhere(new SearchCondition(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId",
							SearchCondition.EQUAL, Long.valueOf(template.getIterationInfo().getBranchId())), new int[] { 0 });
					for (QueryResult found = PersistenceHelper.manager.find(memberships); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
					QuerySpec branches = new QuerySpec(ControlBranch.class);
					branches.appendWhere(new SearchCondition(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id",
							SearchCondition.EQUAL, Long.valueOf(template.getIterationInfo().getBranchId())), new int[] { 0 });
					for (QueryResult branch = PersistenceHelper.manager.find(branches); branch.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) branch.nextElement());
					PersistenceServerHelper.manager.remove(template.getMaster());
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
