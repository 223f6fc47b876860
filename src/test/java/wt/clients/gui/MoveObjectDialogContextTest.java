package wt.clients.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.library.WTLibrary;
import wt.pom.UniquenessException;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.IterationInfo;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;

/**
 * ProcessEditor's and LifeCycleAdminApplet's Move of a template of the Classic container to the site: the Classic
 * container files into the site's cabinets, so the folder change alone keeps the template in the Classic container;
 * a template of its name in the site refuses the move.
 */
public class MoveObjectDialogContextTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void moveToTheSiteGivesATemplateOfTheClassicContainerTheSiteContext() throws Exception {
		Field classicOid = Class.forName(WTContainerHelper.class.getName() + "$Classic").getDeclaredField("oid");
		classicOid.setAccessible(true);
		Object previousClassic = classicOid.get(null);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("MoveSite" + System.nanoTime());
			WTContainerRef siteRef = WTContainerRef.newWTContainerRef(site);
			Cabinet system = FolderHelper.service.createCabinet("MoveSystem" + System.nanoTime(), site.getSystemDomainReference(), "test", siteRef);
			WTLibrary classic = WTLibrary.newWTLibrary();
			WfProcessTemplate template = null;
			WfProcessTemplate taken = null;
			try {
				site.setSystemCabinet(system);
				site.setDefaultCabinet(system);
				PersistenceServerHelper.manager.update(site);
				InProcessServer.setSiteContainer(site);
				classic.setName("MoveClassic" + System.nanoTime());
				classic.setContainerReference(siteRef);
				classic.setSystemCabinetReference(CabinetReference.newCabinetReference(system));
				classic.setDefaultCabinetReference(CabinetReference.newCabinetReference(system));
				PersistenceServerHelper.manager.insert(classic);
				WTContainerServerHelper.service.setClassic(classic);
				WfProcessTemplateMaster master = new WfProcessTemplateMaster();
				master.setName("Moved");
				master.setContainerReference(WTContainerRef.newWTContainerRef(classic));
				template = new WfProcessTemplate();
				template.setMaster(master);
				template.setIterationInfo(IterationInfo.newIterationInfo());
				template.setContainerReference(master.getContainerReference());
				FolderHelper.assignLocation(template, system);
				template = (WfProcessTemplate) PersistenceHelper.manager.store(template);
				taken = (WfProcessTemplate) WfDefinerHelper.service.copyTemplateObject(template, "Moved", siteRef);
				try {
					MoveObjectDialog.move(template, siteRef);
					fail();
				}
				catch (UniquenessException e) {
					assertEquals(master.getContainerReference().getKey(), ((WfProcessTemplateMaster) PersistenceHelper.manager.refresh(template.getMaster())).getContainerReference().getKey());
				}
				InProcessServer.removeWithBranch(taken);
				taken = null;
				WfProcessTemplate moved = (WfProcessTemplate) MoveObjectDialog.move(template, siteRef);
				assertEquals(siteRef.getKey(), moved.getContainerReference().getKey());
				assertEquals(siteRef.getKey(), ((WfProcessTemplateMaster) PersistenceHelper.manager.refresh(moved.getMaster())).getContainerReference().getKey());
			}
			finally {
				if (taken != null)
					InProcessServer.removeWithBranch(taken);
				if (PersistenceHelper.isPersistent(template))
					InProcessServer.removeWithBranch(template);
				classicOid.set(null, previousClassic);
				InProcessServer.setSiteContainer(null);
				if (PersistenceHelper.isPersistent(classic))
					PersistenceServerHelper.manager.remove(classic);
				PersistenceHelper.manager.delete(system);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(site)));
			}
		}
	}
}
