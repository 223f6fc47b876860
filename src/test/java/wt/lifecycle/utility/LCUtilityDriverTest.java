package wt.lifecycle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.lifecycle.utility.helper.FileLogger;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.wip.CheckoutInfo;

/**
 * Runs LCUtilityDriver's main in this JVM, as the method server it calls (services started as one does), in reassign
 * mode with LCReassignParams.properties in its working folder: an object of the source template in the named container
 * is moved to the target template by a reassigner thread.
 */
public class LCUtilityDriverTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void reassignsObjectsOfTheSourceLifeCycle() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "LCUtility" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
			LifeCycleTemplate[] templates = new LifeCycleTemplate[2];
			AccessControlSurrogate object = null;
			try {
				for (int i = 0; i < 2; i++) {
					templates[i] = LifeCycleTemplate.newLifeCycleTemplate();
					templates[i].setName(name + i);
					templates[i].setContainer(containerRef);
					FolderHelper.assignLocation(templates[i], cabinet);
					templates[i] = (LifeCycleTemplate) PersistenceHelper.manager.store(templates[i]);
					PhaseTemplate phase = new PhaseTemplate();
					phase.setName("INWORK");
					phase.setPhaseState(State.toState("INWORK"));
					PersistenceHelper.manager.store(PhaseLink.newPhaseLink(templates[i], (PhaseTemplate) PersistenceHelper.manager.store(phase)));
				}
				object = AccessControlSurrogate.newAccessControlSurrogate();
				object.setContainerReference(containerRef);
				object.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
				LifeCycleHelper.setLifeCycle(object, templates[0]);
				object = (AccessControlSurrogate) PersistenceHelper.manager.store(object);

				Properties props = new Properties();
				props.setProperty("mode", "reassign");
				props.setProperty("objectType", AccessControlSurrogate.class.getName());
				props.setProperty("sourceLC", name + 0);
				props.setProperty("targetLC", name + 1);
				props.setProperty("containerClass", ExchangeContainer.class.getName());
				props.setProperty("containerName", name);
				props.setProperty("pageSize", "1");
				File folder = Files.createTempDirectory("lcutility").toFile();
				try (OutputStream out = new FileOutputStream(new File(folder, FileLogger.PROPERTIES_FILE))) {
					props.store(out, null);
				}
				String workingFolder = System.getProperty("user.dir");
				System.setProperty("user.dir", folder.getPath());
				try {
					LCUtilityDriver.main(new String[0]);
				}
				finally {
					System.setProperty("user.dir", workingFolder);
				}
				ObjectIdentifier target = PersistenceHelper.getObjectIdentifier(templates[1]);
				for (int wait = 0; wait < 100 && !target.equals(template(object)); wait++)
					Thread.sleep(100);
				assertEquals(target, template(object));
			} finally {
				if (object != null && PersistenceHelper.isPersistent(object)) {
					for (Persistable link : all(ObjectHistory.class, "roleAObjectRef.key.id", object)) {
						PersistenceHelper.manager.delete(link);
						PersistenceHelper.manager.delete(((ObjectHistory) link).getRoleBObject());
					}
					PersistenceHelper.manager.delete(object);
				}
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				for (LifeCycleTemplate template : templates) {
					if (template == null || !PersistenceHelper.isPersistent(template))
						continue;
					for (Persistable link : all(PhaseLink.class, "roleAObjectRef.key.id", template)) {
						PersistenceHelper.manager.delete(link);
						PersistenceHelper.manager.delete(((PhaseLink) link).getRoleBObject());
					}
					PersistenceHelper.manager.delete(template);
					PersistenceHelper.manager.delete(template.getMaster());
					InProcessServer.removeBranch(template.getBranchIdentifier());
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void failsWhenTheRunFails() throws Exception {
		Properties props = new Properties();
		props.setProperty("mode", "report");
		props.setProperty("objectType", AccessControlSurrogate.class.getName());
		props.setProperty("sourceLC", "NoSuchLifeCycle");
		props.setProperty("targetLC", "NoSuchLifeCycle");
		File folder = Files.createTempDirectory("lcutility").toFile();
		try (OutputStream out = new FileOutputStream(new File(folder, FileLogger.PROPERTIES_FILE))) {
			props.store(out, null);
		}
		String workingFolder = System.getProperty("user.dir");
		System.setProperty("user.dir", folder.getPath());
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			LCUtilityDriver.main(new String[0]);
			fail("the failed run ended as a success");
		}
		catch (RuntimeException expected) {
		}
		finally {
			System.setProperty("user.dir", workingFolder);
		}
	}

	private static ObjectIdentifier template(AccessControlSurrogate object) throws Exception {
		object = (AccessControlSurrogate) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object));
		return object.getLifeCycleTemplate().getObjectId();
	}

	private static java.util.List<Persistable> all(Class linkClass, String role, Persistable object) throws Exception {
		return all(linkClass, role, PersistenceHelper.getObjectIdentifier(object).getId());
	}

	private static java.util.List<Persistable> all(Class linkClass, String role, long id) throws Exception {
		QuerySpec spec = new QuerySpec(linkClass);
		spec.appendWhere(new SearchCondition(linkClass, role, SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
		java.util.List<Persistable> found = new java.util.ArrayList<Persistable>();
		for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
			found.add((Persistable) result.nextElement());
		return found;
	}
}
