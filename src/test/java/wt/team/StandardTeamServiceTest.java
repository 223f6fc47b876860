package wt.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.IdentityHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerIdentity;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.pom.UniquenessException;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and, through
 * TeamHelper.service as the administrator, maps a role of a container to a principal, finds it by
 * role and by participant, and deletes it; deletes a role of a team template with its actor roles
 * and renames the template, whose old name is then free;
 * finds the enabled team templates of a container, also when they are stored after the first look; copies a team
 * template with its roles into another folder and moves it, and refuses a copy to a name the container holds.
 */
public class StandardTeamServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void mapsARoleOfARoleHolderToAPrincipal() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			Role submitter = Role.toRole("SUBMITTER");
			ExchangeContainer container = container("TeamTest");
			try {
				TeamHelper.service.addRolePrincipalMap(submitter, admin, container);
				TeamHelper.service.addRolePrincipalMap(submitter, admin, container);
				assertEquals(1, TeamHelper.service.findRolePrincipalMap(submitter, admin, container).size());
				assertEquals(0, TeamHelper.service.findRolePrincipalMap(Role.toRole("PROMOTER"), null, container).size());
				HashMap participants = TeamHelper.service.findAllParticipantsByRole(container);
				assertEquals(Collections.singletonList(WTPrincipalReference.newWTPrincipalReference(admin)), participants.get(submitter));
			}
			finally {
				TeamHelper.service.deleteRolePrincipalMap(null, null, container);
				assertEquals(0, TeamHelper.service.findRolePrincipalMap(null, null, container).size());
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void findsTheEnabledTeamTemplatesOfAContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			String name = "TeamTest" + System.currentTimeMillis();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			TeamTemplate enabled = null;
			TeamTemplate disabled = null;
			Cabinet cabinet = null;
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
				WTContainerIdentity identity = (WTContainerIdentity) container.getIdentificationObject();
				identity.setContainerReference(containerRef);
				container = (ExchangeContainer) IdentityHelper.service.changeIdentity(container, identity);
				assertEquals(0, TeamHelper.service.findCandidateTeamTemplates(containerRef).size());
				cabinet = cabinet(containerRef);
				enabled = template(name, true, containerRef, cabinet);
				disabled = template(name + "-off", false, containerRef, cabinet);
				Vector candidates = TeamHelper.service.findCandidateTeamTemplates(containerRef);
				assertEquals(1, candidates.size());
				assertEquals(name, ((TeamTemplateReference) candidates.get(0)).getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(enabled),
						PersistenceHelper.getObjectIdentifier(TeamHelper.service.getTeamTemplate(containerRef, name)));
			}
			finally {
				delete(enabled, disabled, cabinet);
				InProcessServer.deleteWithDomains(container);
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	@Test
	public void deletesARoleOfATeamTemplateWithItsActorRoles() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = container("TeamTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = cabinet(containerRef);
			TeamTemplate template = template("TeamTest" + System.currentTimeMillis(), true, containerRef, cabinet);
			Role submitter = Role.toRole("SUBMITTER");
			Role promoter = Role.toRole("PROMOTER");
			ActorRole creator = ActorRole.toActorRole("CREATOR");
			try {
				template.addPrincipal(submitter, null);
				TeamHelper.service.addRoleActorRoleMap(submitter, creator, template);
				TeamHelper.service.addRoleActorRoleMap(promoter, creator, template);
				assertEquals(Collections.singletonList(creator), Collections.list(template.getActorRoleTarget(submitter)));
				assertEquals(2, template.getRoles().size());
				TeamHelper.service.deleteRole(submitter, template);
				assertEquals(Collections.singletonList(promoter), template.getRoles());
				String name = template.getName() + "-renamed";
				template = (TeamTemplate) IdentityHelper.service.changeIdentity(template, TeamTemplateIdentity.newTeamTemplateIdentity(name));
				assertEquals(name, ((TeamTemplate) PersistenceHelper.manager.refresh(template)).getName());
			}
			finally {
				TeamHelper.service.deleteRole(promoter, template);
				delete(template, cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void copiesATeamTemplateWithItsRolesIntoAnotherFolder() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = container("TeamTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet first = cabinet(containerRef);
			Cabinet second = cabinet(containerRef);
			Role submitter = Role.toRole("SUBMITTER");
			TeamTemplate template = template("TeamTest" + System.currentTimeMillis(), true, containerRef, first);
			TeamTemplate copy = null;
			try {
				template.addPrincipal(submitter, admin);
				TeamHelper.service.addRoleActorRoleMap(submitter, ActorRole.toActorRole("CREATOR"), template);
				copy = TeamHelper.service.copyTeamTemplate(template, template.getName() + "-copy", "/" + second.getName(), false);
				assertEquals("/" + second.getName(), copy.getLocation());
				assertEquals(false, copy.isEnabled());
				assertEquals(1, TeamHelper.service.findRolePrincipalMap(submitter, admin, copy).size());
				assertEquals(1, TeamHelper.service.findRoleActorRoleMap(submitter, null, copy).size());
				copy = (TeamTemplate) copy.setTeamTemplateLocation("/" + first.getName());
				assertEquals("/" + first.getName(), ((TeamTemplate) PersistenceHelper.manager.refresh(copy)).getLocation());
			}
			finally {
				TeamHelper.service.deleteRole(submitter, template);
				if (copy != null)
					TeamHelper.service.deleteRole(submitter, copy);
				delete(template, copy, first, second);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	/** ProjectAdminApplet's Rename... to the name of another team template of the context is refused, as its New... is. */
	@Test
	public void renameToANameTakenInTheContextIsRefused() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = container("TeamTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = cabinet(containerRef);
			TeamTemplate first = template("TeamTestA", true, containerRef, cabinet);
			TeamTemplate second = template("TeamTestB", true, containerRef, cabinet);
			try {
				IdentityHelper.service.changeIdentity(second, TeamTemplateIdentity.newTeamTemplateIdentity("TeamTestA"));
				fail("renamed to a taken name");
			}
			catch (UniquenessException e) {
				assertEquals("TeamTestB", ((TeamTemplate) PersistenceHelper.manager.refresh(second)).getName());
			}
			finally {
				delete(first, second, cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	/** ProjectAdminApplet's Save As... to the name of another team template of the context is refused. */
	@Test
	public void copyToANameTakenInTheContextIsRefused() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = container("TeamTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = cabinet(containerRef);
			TeamTemplate first = template("TeamTestA", true, containerRef, cabinet);
			TeamTemplate second = template("TeamTestB", true, containerRef, cabinet);
			TeamTemplate copy = null;
			try {
				copy = TeamHelper.service.copyTeamTemplate(second, "TeamTestA", "/" + cabinet.getName(), true);
				fail("copied to a taken name");
			}
			catch (UniquenessException e) {
			}
			finally {
				delete(first, second, copy, cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	/** ProjectAdminApplet's New... after a Rename... finds the old name free and the new one taken. */
	@Test
	public void renameFreesTheOldName() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = container("TeamTest");
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = cabinet(containerRef);
			String name = "TeamTest" + System.currentTimeMillis();
			TeamTemplate template = template(name, true, containerRef, cabinet);
			try {
				template = (TeamTemplate) IdentityHelper.service.changeIdentity(template, TeamTemplateIdentity.newTeamTemplateIdentity(name + "-renamed"));
				assertNull(TeamHelper.service.getTeamTemplate(containerRef, name));
				assertEquals(PersistenceHelper.getObjectIdentifier(template),
						PersistenceHelper.getObjectIdentifier(TeamHelper.service.getTeamTemplate(containerRef, name + "-renamed")));
			}
			finally {
				delete(template, cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static TeamTemplate template(String name, boolean enabled, WTContainerRef containerRef, Cabinet cabinet) throws Exception {
		return (TeamTemplate) TeamHelper.service.createTeamTemplate(containerRef, name, "/" + cabinet.getName(), null, null, enabled).getObject();
	}

	private static void delete(Persistable... objects) throws Exception {
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		try {
			for (Persistable object : objects)
				if (object != null)
					PersistenceHelper.manager.delete(object);
		}
		finally {
			MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
		}
	}

	private static Cabinet cabinet(WTContainerRef containerRef) throws Exception {
		return FolderHelper.service.createCabinet("TeamTest" + System.nanoTime(), (AdminDomainRef) null, "test", containerRef);
	}

	private static ExchangeContainer container(String name) throws Exception {
		return InProcessServer.storeWithDomains(name + System.currentTimeMillis());
	}
}
