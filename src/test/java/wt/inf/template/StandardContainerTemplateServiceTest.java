package wt.inf.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does; the container template service
 * creates a template in a container, finds it there by name, among the container's templates and through the
 * containers based on it, and refuses to delete a template's master.
 */
public class StandardContainerTemplateServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createsAndListsATemplate() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("TemplateTest" + System.currentTimeMillis());
			WTContainerRef ref = WTContainerRef.newWTContainerRef(site);
			StandardContainerTemplateService service = (StandardContainerTemplateService) ServiceFactory.getManagerImpl(ContainerTemplateHelper.service);
			Cabinet cabinet = FolderHelper.service.createCabinet(site.getName(), (AdminDomainRef) null, "test", ref);
			DefaultWTContainerTemplate template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(site.getName(), ExchangeContainer.class.getName());
			FolderHelper.assignLocation(template, cabinet);
			try {
				template = (DefaultWTContainerTemplate) service.createContainerTemplate(ref, template);
				WTContainerTemplate found = ContainerTemplateHelper.service.getContainerTemplate(ref, site.getName(), ExchangeContainer.class.getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(template), PersistenceHelper.getObjectIdentifier(found));
				assertEquals(1, service.getAllTemplates(ref).size());
				ExchangeContainer based = ExchangeContainer.newExchangeContainer();
				based.setName(site.getName() + "Based");
				based.setContainerTemplateReference(WTContainerTemplateRef.newWTContainerTemplateRef(template));
				based = InProcessServer.storeWithDomains(based);
				try {
					assertEquals(based, service.getContainers(WTContainerTemplateRef.newWTContainerTemplateRef(template)).nextElement());
				}
				finally {
					InProcessServer.deleteWithDomains(based);
				}
				try {
					PersistenceHelper.manager.delete(template.getMaster());
					fail("a template master was deleted");
				}
				catch (WTContainerTemplateException e) {
					assertEquals("Templates cannot be physically deleted.", e.getLocalizedMessage(Locale.US));
				}
			}
			finally {
				if (PersistenceHelper.isPersistent(template)) {
					PersistenceServerHelper.manager.remove(template);
					PersistenceServerHelper.manager.remove(template.getMaster());
				}
				PersistenceServerHelper.manager.remove(cabinet);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}
	@Test
	public void createsANewTemplateWithTheUpdateFlag() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("TemplateUpdateTest" + System.currentTimeMillis());
			WTContainerRef ref = WTContainerRef.newWTContainerRef(site);
			StandardContainerTemplateService service = (StandardContainerTemplateService) ServiceFactory.getManagerImpl(ContainerTemplateHelper.service);
			Cabinet cabinet = FolderHelper.service.createCabinet(site.getName(), (AdminDomainRef) null, "test", ref);
			DefaultWTContainerTemplate template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(site.getName(), ExchangeContainer.class.getName());
			FolderHelper.assignLocation(template, cabinet);
			try {
				template = (DefaultWTContainerTemplate) service.createContainerTemplate(ref, template, (UploadTemplateRequest) null, true);
				WTContainerTemplate found = ContainerTemplateHelper.service.getContainerTemplate(ref, site.getName(), ExchangeContainer.class.getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(template), PersistenceHelper.getObjectIdentifier(found));
			}
			finally {
				if (PersistenceHelper.isPersistent(template)) {
					PersistenceServerHelper.manager.remove(template);
					PersistenceServerHelper.manager.remove(template.getMaster());
				}
				PersistenceServerHelper.manager.remove(cabinet);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}
}
