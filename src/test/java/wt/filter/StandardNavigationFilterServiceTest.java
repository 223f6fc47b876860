package wt.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and works with options filter templates of one container
 * through NavigationFilterHelper.service: registering two templates keeps a single link of that filter type, moved to
 * the template registered last; a template's designation keeps its group and allowed values until it is deleted.
 */
public class StandardNavigationFilterServiceTest {

	private SessionContext.TempSessionContext session;
	private String name;
	private ExchangeContainer container;
	private Cabinet cabinet;
	private final List<NavigationFilterTemplate> templates = new ArrayList<NavigationFilterTemplate>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Before
	public void storeContainer() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(NavigationFilterHelper.service) instanceof StandardNavigationFilterService);
		session = new SessionContext.TempSessionContext();
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		name = "NFT" + System.nanoTime();
		container = InProcessServer.storeWithDomains(name);
		cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
				WTContainerRef.newWTContainerRef(container));
	}

	private NavigationFilterTemplate storeTemplate(String templateName) throws Exception {
		NavigationFilterTemplate template = NavigationFilterTemplate.newNavigationFilterTemplate(templateName,
				NavigationFilterType.OPTIONS);
		template.setContainer(container);
		FolderHelper.assignLocation(template, cabinet);
		template = (NavigationFilterTemplate) PersistenceHelper.manager.store(template);
		templates.add(template);
		return template;
	}

	@Test
	public void registeringATemplateReplacesTheLinkOfItsType() throws Exception {
		NavigationFilterTemplate first = storeTemplate(name + "a");
		NavigationFilterTemplate second = storeTemplate(name + "b");
		assertTrue(PersistenceHelper.isEquivalent(second, NavigationFilterHelper.service.findFilterTemplate(name + "b",
				NavigationFilterType.OPTIONS, WTContainerRef.newWTContainerRef(container))));

		NavigationFilterHelper.service.registerFilterTemplate(container, first);
		NavigationFilterHelper.service.registerFilterTemplate(container, second);
		QueryResult links = PersistenceHelper.manager.navigate(container, "roleBObject", RegisteredNFTLink.class, false);
		assertEquals(1, links.size());
		assertTrue(PersistenceHelper.isEquivalent(second, ((RegisteredNFTLink) links.nextElement()).getRoleBObject()));
	}

	@Test
	public void partFindsTheOptionsTemplateOfItsContainer() throws Exception {
		NavigationFilterTemplate template = storeTemplate(name);
		wt.part.WTPart part = wt.part.WTPart.newWTPart();
		part.setContainer(container);
		NavigationFilterUtility.removeNFTFromContext();
		assertTrue(PersistenceHelper.isEquivalent(template, NavigationFilterUtility.getRegisteredNavigationFilterTemplate(part)));
	}

	@Test
	public void designationKeepsItsGroupAndAllowedValuesUntilDeleted() throws Exception {
		NavigationFilterTemplate template = storeTemplate(name);
		AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
				new AttributeOrgDefaultView("Organizer" + name, "test", null));
		StringDefView color = (StringDefView) IBADefinitionHelper.service.createAttributeDefinition(
				new StringDefView("color" + name, "test", organizer));
		try {
			DesignationIdentifier designation = DesignationIdentifier.newDesignationIdentifier();
			designation.setId(color.getObjectID().getStringValue());
			designation.setAttrGroupName("paint");
			TreeSet<DesignationValue> values = new TreeSet<DesignationValue>();
			values.add(DesignationValue.newDesignationValue("red", 0));
			values.add(DesignationValue.newDesignationValue("blue", 0));
			designation.setValues(values);
			NavigationFilterHelper.service.updateDesignationDefs(template, Collections.singletonList(designation),
					Collections.<DesignationIdentifier> emptyList());

			Set<DesignationIdentifier> found = NavigationFilterHelper.service.getDesignationDefsInfo(template);
			assertEquals(1, found.size());
			DesignationIdentifier stored = found.iterator().next();
			assertEquals(color.getName(), stored.getName());
			assertEquals("paint", stored.getAttrGroupName());
			assertEquals(values, stored.getValues());
			assertEquals(1, NavigationFilterHelper.service.getDesignationGroups(template).size());

			NavigationFilterHelper.service.updateDesignationDefs(template, Collections.<DesignationIdentifier> emptyList(),
					Collections.singletonList(designation));
			assertTrue(NavigationFilterHelper.service.getDesignationDefsInfo(template).isEmpty());
		} finally {
			for (DesignationGroup group : NavigationFilterHelper.service.getDesignationGroups(template) == null
					? Collections.<DesignationGroup> emptyList() : NavigationFilterHelper.service.getDesignationGroups(template))
				PersistenceServerHelper.manager.remove(group);
			PersistenceHelper.manager.delete((WTObject) PersistenceHelper.manager.refresh(color.getObjectID()));
			PersistenceHelper.manager.delete((WTObject) PersistenceHelper.manager.refresh(organizer.getObjectID()));
		}
	}

	@Test
	public void designationWithoutGroupIsListedAsNonGroup() throws Exception {
		NavigationFilterTemplate template = storeTemplate(name);
		AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
				new AttributeOrgDefaultView("Organizer" + name, "test", null));
		StringDefView sizeView = new StringDefView("size" + name, "test", organizer);
		sizeView.setHierarchyID("hid" + name);
		StringDefView size = (StringDefView) IBADefinitionHelper.service.createAttributeDefinition(sizeView);
		try {
			DesignationIdentifier designation = DesignationIdentifier.newDesignationIdentifier();
			designation.setId(size.getObjectID().getStringValue());
			designation.setValues(new TreeSet<DesignationValue>(Collections.singleton(DesignationValue.newDesignationValue("L", 0))));
			NavigationFilterHelper.service.updateDesignationDefs(template, Collections.singletonList(designation),
					Collections.<DesignationIdentifier> emptyList());
			List<AttributeTypeIdentifier> nonGroup = NavigationFilterHelper.service.getDesignationsForNonGroup(template);
			assertEquals(1, nonGroup.size());
			assertEquals(size.getObjectID(),
					PersistenceHelper.getObjectIdentifier(NavigationFilterHelper.getAttributeDefinition(nonGroup.get(0))));
			NavigationFilterHelper.service.updateDesignationDefs(template, Collections.<DesignationIdentifier> emptyList(),
					Collections.singletonList(designation));
		} finally {
			PersistenceHelper.manager.delete((WTObject) PersistenceHelper.manager.refresh(size.getObjectID()));
			PersistenceHelper.manager.delete((WTObject) PersistenceHelper.manager.refresh(organizer.getObjectID()));
		}
	}

	@After
	public void deleteContainer() throws Exception {
		try {
			for (QueryResult links = PersistenceHelper.manager.navigate(container, "roleBObject", RegisteredNFTLink.class,
					false); links.hasMoreElements();)
				PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			for (NavigationFilterTemplate template : templates)
				InProcessServer.removeWithBranch(template);
			PersistenceHelper.manager.delete(cabinet);
			InProcessServer.deleteWithDomains(container);
		} finally {
			session.close();
		}
	}
}
