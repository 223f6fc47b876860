package wt.team;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.IdentityHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerIdentity;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM as a method server does and, through
 * TeamHelper.service as the administrator, maps a role of a container to a principal, finds it by
 * role and by participant, and deletes it; deletes a role of a team template with its actor roles
 * and renames the template;
 * finds the enabled team templates of a container, also when they are stored after the first look.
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
			ExchangeContainer container = ExchangeContainer.newExchangeContainer();
			container.setName(name);
			container = InProcessServer.storeWithDomains(container);
			TeamTemplate enabled = null;
			TeamTemplate disabled = null;
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
				WTContainerIdentity identity = (WTContainerIdentity) container.getIdentificationObject();
				identity.setContainerReference(containerRef);
				container = (ExchangeContainer) IdentityHelper.service.changeIdentity(container, identity);
				assertEquals(0, TeamHelper.service.findCandidateTeamTemplates(containerRef).size());
				enabled = template(name, true, containerRef);
				disabled = template(name + "-off", false, containerRef);
				Vector candidates = TeamHelper.service.findCandidateTeamTemplates(containerRef);
				assertEquals(1, candidates.size());
				assertEquals(name, ((TeamTemplateReference) candidates.get(0)).getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(enabled),
						PersistenceHelper.getObjectIdentifier(TeamHelper.service.getTeamTemplate(containerRef, name)));
			}
			finally {
				if (enabled != null)
					PersistenceHelper.manager.delete(enabled);
				if (disabled != null)
					PersistenceHelper.manager.delete(disabled);
				InProcessServer.deleteWithDomains(container);
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	@Test
	public void deletesARoleOfATeamTemplateWithItsActorRoles() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = container("TeamTest");
			TeamTemplate template = template("TeamTest" + System.currentTimeMillis(), true, WTContainerRef.newWTContainerRef(container));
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
				PersistenceHelper.manager.delete(template);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	private static TeamTemplate template(String name, boolean enabled, WTContainerRef containerRef) throws Exception {
		TeamTemplate template = TeamTemplate.newTeamTemplate();
		template.setName(name);
		template.setEnabled(enabled);
		template.setContainerReference(containerRef);
		return (TeamTemplate) PersistenceHelper.manager.store(template);
	}

	private static ExchangeContainer container(String name) throws Exception {
		ExchangeContainer container = ExchangeContainer.newExchangeContainer();
		container.setName(name + System.currentTimeMillis());
		return InProcessServer.storeWithDomains(container);
	}
}
