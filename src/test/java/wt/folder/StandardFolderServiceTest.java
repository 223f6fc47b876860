package wt.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.ControlBranch;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and, through
 * FolderHelper.service as the administrator, creates a cabinet in a container; the administrator, stored before the
 * site container, has no personal cabinet until one is created in the site container; cabinets and subfolders are
 * policy access controlled, so a rule of their domain lets a user read a subfolder by its path; the subfolders and
 * contents of a cabinet that the folder cache does not hold are found, as the folder browser lists them.
 */
public class StandardFolderServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createsACabinetInAContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("FolderTest" + System.nanoTime());
			String name = "FolderTest" + System.currentTimeMillis();
			Cabinet cabinet = null;
			try {
				cabinet = FolderHelper.service.createCabinet(name, (AdminDomainRef) null, "test", WTContainerRef.newWTContainerRef(container));
				assertTrue(PersistenceHelper.isPersistent(cabinet));
				assertEquals(name, cabinet.getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(container), cabinet.getContainerReference().getKey());
			}
			finally {
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void readsASubFolderThroughTheRulesOfItsDomain() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("FolderTest" + System.nanoTime());
			InProcessServer.setSiteContainer(container);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			Cabinet cabinet = null;
			SubFolder folder = null;
			try {
				WTPrincipalReference user = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
				for (Class<?> type : new Class<?>[] { Cabinet.class, SubFolder.class })
					AccessControlHelper.manager.createAccessControlRule(domainRef, type.getName(), null, user, new AccessPermissionSet(AccessPermission.READ),
							new AccessPermissionSet());
				cabinet = FolderHelper.service.createCabinet("FolderTest" + System.currentTimeMillis(), domainRef, "test", containerRef);
				folder = FolderHelper.service.createSubFolder(cabinet.getFolderPath() + "/Sub", domainRef, containerRef);
				SessionServerHelper.manager.setAccessEnforced(true);
				assertEquals(PersistenceHelper.getObjectIdentifier(folder),
						PersistenceHelper.getObjectIdentifier(FolderHelper.service.getFolder(folder.getFolderPath(), containerRef)));
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(false);
				if (folder != null)
					PersistenceHelper.manager.delete(folder);
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				AccessControlHelper.manager.deleteAccessControlRules(domainRef);
				SessionServerHelper.manager.setAccessEnforced(enforced);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void createsAMissingPersonalCabinet() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer site = InProcessServer.storeWithDomains("FolderTest" + System.nanoTime());
			InProcessServer.setSiteContainer(site);
			WTPrincipal administrator = SessionHelper.manager.getPrincipal();
			Cabinet cabinet = null;
			try {
				try {
					FolderHelper.service.getPersonalCabinet(administrator);
					fail("a personal cabinet was found");
				}
				catch (FolderNotFoundException expected) {
				}
				cabinet = FolderHelper.service.createPersonalCabinet(administrator);
				assertEquals(PersistenceHelper.getObjectIdentifier(site), cabinet.getContainerReference().getKey());
				assertEquals(PersistenceHelper.getObjectIdentifier(cabinet),
						PersistenceHelper.getObjectIdentifier(FolderHelper.service.getPersonalCabinet(administrator)));
			}
			finally {
				if (cabinet != null)
					PersistenceServerHelper.manager.remove(cabinet);
				InProcessServer.setSiteContainer(null);
				InProcessServer.deleteWithDomains(site);
			}
		}
	}

	@Test
	public void findsTheSubFoldersAndContentsOfACabinetTheCacheDoesNotHold() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "FolderTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", ref);
			List<Persistable> stored = new ArrayList<>();
			List<ControlBranch> branches = new ArrayList<>();
			try {
				stored.add(FolderHelper.service.createSubFolder("/" + name + "/sub", ref));
				ObjectIdentifier part = PersistenceHelper.getObjectIdentifier(InProcessServer.storePart("FolderTest", container, cabinet, branches, stored));
				ObjectIdentifier sub = PersistenceHelper.getObjectIdentifier(stored.get(stored.size() - 1));
				QueryResult subFolders = FolderHelper.service.findSubFolders(cabinet);
				assertEquals(1, subFolders.size());
				assertEquals(sub, PersistenceHelper.getObjectIdentifier((Persistable) subFolders.nextElement()));
				Set<ObjectIdentifier> contents = new HashSet<>();
				for (QueryResult found = FolderHelper.service.findFolderContents(cabinet); found.hasMoreElements();)
					contents.add(PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()));
				assertEquals(new HashSet<>(Arrays.asList(sub, part)), contents);
			}
			finally {
				InProcessServer.deleteStored(stored, branches, cabinet, container);
			}
		}
	}
}
