package wt.query.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Stores a report template in a cabinet through the persistence service and reads its name, creator and query back.
 */
public class ReportTemplateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void storedTemplateKeepsNameCreatorAndQuery() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ReportTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("ReportTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			ReportTemplate template = ReportTemplate.newReportTemplate();
			try {
				template.setName("report" + System.nanoTime());
				template.setXml("<qml bypassAccessControl=\"false\"><statement/></qml>");
				template.setModifier(SessionHelper.manager.getPrincipalReference());
				template.setContainerReference(containerRef);
				FolderHelper.assignLocation(template, cabinet);
				template = (ReportTemplate) PersistenceHelper.manager.store(template);
				ReportTemplate stored = (ReportTemplate) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(template));
				assertEquals(template.getName(), stored.getName());
				assertEquals(SessionHelper.manager.getPrincipalReference(), stored.getCreator());
				Document query = (Document) ReportTemplateHelper.convertToDOM(stored.getXMLSource()).getNode();
				assertEquals("qml", query.getDocumentElement().getTagName());
				assertNotNull(stored.getFolderingInfo());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (PersistenceHelper.isPersistent(template)) {
					PersistenceHelper.manager.delete(template);
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void viewReferenceIsLinkedAndKeepsTheViewsNameFixed() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ReportViewTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("ReportViewTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
			InProcessServer.setSiteContainer(container);
			ReportTemplate view = store("view" + System.nanoTime(), "<qml bypassAccessControl=\"false\"><statement/></qml>", containerRef, cabinet);
			ReportTemplate report = null;
			try {
				report = store("report" + System.nanoTime(), "<qml bypassAccessControl=\"false\"><reportView name=\"" + view.getName()
						+ "\"/><statement/></qml>", containerRef, cabinet);
				assertEquals(SessionHelper.manager.getPrincipalReference(), report.getModifier());
				QuerySpec qs = new QuerySpec(ReportTemplateViewLink.class);
				qs.appendWhere(new SearchCondition(ReportTemplateViewLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier(report).getId()), new int[] { 0 });
				QueryResult links = PersistenceHelper.manager.find(qs);
				assertEquals(1, links.size());
				assertEquals(PersistenceHelper.getObjectIdentifier(view), PersistenceHelper.getObjectIdentifier(((ReportTemplateViewLink) links.nextElement()).getView()));
				view.setName(view.getName() + "renamed");
				try {
					PersistenceHelper.manager.modify(new WTArrayList(Collections.singleton(view)));
					fail("renaming a template that another one uses as its view is vetoed");
				} catch (WTException expected) {
					assertTrue(expected.getLocalizedMessage(), expected.getLocalizedMessage().contains("cannot be renamed"));
				}
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (report != null) {
					QuerySpec qs = new QuerySpec(ReportTemplateViewLink.class);
					qs.appendWhere(new SearchCondition(ReportTemplateViewLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
							PersistenceHelper.getObjectIdentifier(report).getId()), new int[] { 0 });
					QueryResult links = PersistenceHelper.manager.find(qs);
					while (links.hasMoreElements()) {
						PersistenceHelper.manager.delete((ReportTemplateViewLink) links.nextElement());
					}
					PersistenceHelper.manager.delete(report);
				}
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(view)));
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static ReportTemplate store(String name, String xml, WTContainerRef containerRef, Cabinet cabinet) throws Exception {
		ReportTemplate template = ReportTemplate.newReportTemplate();
		template.setName(name);
		template.setXml(xml);
		template.setContainerReference(containerRef);
		FolderHelper.assignLocation(template, cabinet);
		return (ReportTemplate) PersistenceHelper.manager.store(template);
	}
}
