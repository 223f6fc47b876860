package wt.clients.lifecycle.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.MarshalledObject;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseSuccession;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Starts the services of wt.services.properties in this JVM, saves a new life cycle template with the phases
 * INWORK, UNDERREVIEW and RELEASED through the administrator's CLifeCycleTemplate, reads it back through the life
 * cycle service (disabled, the administrator's list, ProcessTableModel's findAllTemplates(container, false, true), still
 * has it), drags RELEASED before UNDERREVIEW and saves again (the stored successions and the final phase follow), stores an object under it (it enters the first phase's state) and sets its state, which is kept in
 * its history.
 */
public class CLifeCycleTemplateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void savesPhasesAndSetsStates() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "Test life cycle " + System.nanoTime();
			LifeCycleTemplate template = LifeCycleTemplate.newLifeCycleTemplate();
			CLifeCycleTemplate cTemplate = new CLifeCycleTemplate(template);
			cTemplate.getMainBatchContainer().add(template);
			cTemplate.setName(name);
			CPhaseTemplateList phases = new CPhaseTemplateList(cTemplate);
			for (State state : new State[] { State.toState("INWORK"), State.toState("UNDERREVIEW"), State.RELEASED })
				phases.addPhase(new CPhaseTemplate(state));
			cTemplate.setCPhaseTemplateList(phases);
			AccessControlSurrogate object = null;
			ExchangeContainer container = InProcessServer.storeWithDomains("LifeCycleTest" + System.nanoTime());
			Cabinet cabinet = null;
			try {
				cabinet = FolderHelper.service.createCabinet("LifeCycleTest" + System.nanoTime(), (AdminDomainRef) null, "test",
						WTContainerRef.newWTContainerRef(container));
				template.setContainer(WTContainerRef.newWTContainerRef(container));
				FolderHelper.assignLocation(template, cabinet);
				cTemplate.save();
				assertTrue(PersistenceHelper.isPersistent(template));
				MarshalledObject<LifeCycleTemplate> sent = new MarshalledObject<LifeCycleTemplate>(template);
				LifeCycleHelper.service.setEnabled(sent.get(), template.isEnabled());
				LifeCycleHelper.service.setRouting(sent.get(), template.isRouting());
				LifeCycleTemplate found = LifeCycleHelper.service.getLifeCycleTemplate(name);
				assertEquals(PersistenceHelper.getObjectIdentifier(template), PersistenceHelper.getObjectIdentifier(found));
				assertTrue(LifeCycleHelper.service.findAllTemplates().contains(found));
				assertEquals(container.getName(), found.getContainerReference().getName());
				CLifeCycleTemplate cFound = new CLifeCycleTemplate(found);
				CPhaseTemplateList read = new CPhaseTemplateList(cFound);
				read.populate();
				cFound.setCPhaseTemplateList(read);
				assertEquals(3, read.size());
				assertEquals(State.RELEASED, ((CPhaseTemplate) read.elementAt(2)).getPhaseTemplate().getPhaseState());
				assertTrue(((CPhaseTemplate) read.elementAt(2)).getPhaseTemplate().isFinalPhase());
				read.movePhase((CPhaseTemplate) read.elementAt(2), (CPhaseTemplate) read.elementAt(1));
				cFound.save();
				read.populate();
				assertEquals(State.RELEASED, ((CPhaseTemplate) read.elementAt(1)).getPhaseTemplate().getPhaseState());
				assertEquals(State.toState("UNDERREVIEW"), ((CPhaseTemplate) read.elementAt(2)).getPhaseTemplate().getPhaseState());
				assertFalse(((CPhaseTemplate) read.elementAt(1)).getPhaseTemplate().isFinalPhase());
				assertTrue(((CPhaseTemplate) read.elementAt(2)).getPhaseTemplate().isFinalPhase());
				for (int i = 0; i < 3; i++)
					assertEquals(i < 2 ? 1 : 0, all(PhaseSuccession.class, "roleAObjectRef.key.id", ((CPhaseTemplate) read.elementAt(i)).getPhaseTemplate()).size());

				LifeCycleHelper.service.setEnabled(found, false);
				assertTrue(LifeCycleHelper.service.findAllTemplates(WTContainerRef.newWTContainerRef(container), false, true).contains(found));
				assertFalse(LifeCycleHelper.service.findAllTemplates(WTContainerRef.newWTContainerRef(container), true, true).contains(found));
				LifeCycleHelper.service.setEnabled(found, true);
				object = AccessControlSurrogate.newAccessControlSurrogate();
				LifeCycleHelper.setLifeCycle(object, found);
				object = (AccessControlSurrogate) PersistenceHelper.manager.store(object);
				assertEquals(State.toState("INWORK"), object.getLifeCycleState());
				LifeCycleHelper.service.setLifeCycleState(object, State.RELEASED);
				object = (AccessControlSurrogate) PersistenceHelper.manager.refresh(object);
				assertEquals(State.RELEASED, object.getLifeCycleState());
				QueryResult history = LifeCycleHelper.service.getHistory(object);
				assertEquals(2, history.size());
				Vector states = new Vector();
				while (history.hasMoreElements())
					states.add(((LifeCycleHistory) history.nextElement()).getState());
				assertTrue(states.contains(State.RELEASED));
				try {
					LifeCycleHelper.service.setLifeCycleState(object, State.toState("CANCELLED"));
					assertFalse("a state outside the life cycle was set", true);
				} catch (wt.lifecycle.LifeCycleException expected) {
				}
			} finally {
				if (object != null && PersistenceHelper.isPersistent(object)) {
					for (Persistable link : all(ObjectHistory.class, "roleAObjectRef.key.id", object)) {
						PersistenceHelper.manager.delete(link);
						PersistenceHelper.manager.delete(((ObjectHistory) link).getRoleBObject());
					}
					PersistenceHelper.manager.delete(object);
				}
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (PersistenceHelper.isPersistent(template)) {
					for (Persistable link : all(PhaseLink.class, "roleAObjectRef.key.id", template)) {
						PhaseTemplate phase = (PhaseTemplate) ((PhaseLink) link).getRoleBObject();
						for (Persistable succession : all(PhaseSuccession.class, "roleAObjectRef.key.id", phase))
							PersistenceHelper.manager.delete(succession);
						PersistenceHelper.manager.delete(link);
						PersistenceHelper.manager.delete(phase);
					}
					Persistable master = template.getMaster();
					PersistenceHelper.manager.delete(template);
					PersistenceHelper.manager.delete(master);
					InProcessServer.removeBranch(template.getBranchIdentifier());
				}
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	/**
	 * LifeCycleDefinitionFrame's Edit sends the renamed template to the service: the template's own name saves, a name
	 * another template of the context holds is refused with the message Save As and Rename give and leaves the template its name,
	 * description and flags; a blank name is refused with the frame's message.
	 */
	@Test
	public void editToABlankOrTakenNameIsRefused() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef context = InProcessServer.siteWithDefaultLifeCycle("LifeCycleEdit" + System.nanoTime()).getContainerReference();
			LifeCycleTemplate other = LifeCycleHelper.service.copyTemplate(LifeCycleHelper.service.getLifeCycleTemplate("Default", context), "Other", "/System", context);
			CLifeCycleTemplate edited = new CLifeCycleTemplate(other);
			edited.getCPhaseTemplateList();
			edited.setName("Other");
			edited.save();
			edited = new CLifeCycleTemplate((LifeCycleTemplate) PersistenceHelper.manager.refresh(other));
			LifeCycleDefinitionPanel panel = new LifeCycleDefinitionFrame().getLifeCycleDefinitionPanel();
			panel.setCLifeCycleTemplate(edited);
			panel.nameField.setText("   ");
			try {
				panel.save();
				fail("renamed to a blank name");
			}
			catch (WTException e) {
				assertEquals(new WTMessage(LifeCycleAdminRB.class.getName(), LifeCycleAdminRB.NO_LIFECYCLE_NAME, null).getLocalizedMessage(), e.getLocalizedMessage());
			}
			panel.nameField.setText("Default");
			panel.descriptionArea.setText("typed");
			panel.enabledCheckbox.setState(false);
			panel.routingCheckbox.setState(true);
			try {
				panel.save();
				fail("renamed to a taken name");
			}
			catch (WTException e) {
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().endsWith(new WTMessage("wt.lifecycle.lifecycleResource", "226", null).getLocalizedMessage()));
			}
			assertEquals("Other", edited.getName());
			assertEquals("Default life cycle", edited.getDescription());
			assertTrue(edited.isEnabled() && !edited.isRouting());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static Vector<Persistable> all(Class linkClass, String role, Persistable object) throws Exception {
		QuerySpec spec = new QuerySpec(linkClass);
		spec.appendWhere(new SearchCondition(linkClass, role, SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		Vector<Persistable> found = new Vector<Persistable>();
		while (result.hasMoreElements())
			found.add((Persistable) result.nextElement());
		return found;
	}
}
