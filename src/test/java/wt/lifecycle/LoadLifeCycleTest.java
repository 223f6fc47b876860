package wt.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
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
import wt.vc.VersionControlHelper;

/**
 * Loads a life cycle template with two phases through the load service and LoadLifeCycle, then loads
 * it again: the second load appends a new iteration to the template's branch and updates its
 * master; the export handler writes the template back in the load format.
 */
public class LoadLifeCycleTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void loadsTemplateAndAppendsIterationOnReload() throws Exception {
		String name = "Loaded life cycle " + System.nanoTime();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("LoadLifeCycleTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = null;
			LifeCycleTemplate first = null;
			try {
				cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", containerRef);
				load(containerRef, name, "first");
				first = LifeCycleHelper.service.getLifeCycleTemplate(name, containerRef);
				assertNotNull(first);
				Vector phases = LifeCycleHelper.service.getPhaseTemplates(first);
				assertEquals(2, phases.size());
				assertEquals(State.toState("INWORK"), ((PhaseTemplate) phases.get(0)).getPhaseState());
				assertTrue(((PhaseTemplate) phases.get(1)).isFinalPhase());
				assertEquals("first", ((LifeCycleTemplateMaster) first.getMaster()).getDescription());

				load(containerRef, name, "second");
				LifeCycleTemplate second = LifeCycleHelper.service.getLifeCycleTemplate(name, containerRef);
				assertEquals(first.getBranchIdentifier(), second.getBranchIdentifier());
				assertEquals(PersistenceHelper.getObjectIdentifier(first.getMaster()), PersistenceHelper.getObjectIdentifier(second.getMaster()));
				assertEquals(VersionControlHelper.nextIterationId(first).getValue(), second.getIterationIdentifier().getValue());
				assertFalse(((LifeCycleTemplate) PersistenceHelper.manager.refresh(first)).isLatestIteration());
				assertEquals("second", ((LifeCycleTemplateMaster) second.getMaster()).getDescription());

				String csv = LifeCycleExportImportHandler.exportTemplateAsStringBuffer(second, new StringBuffer()).toString();
				assertTrue(csv, csv.startsWith("LifeCycleTemplateBegin," + name + ",second,wt.doc.WTDocument,"));
				assertTrue(csv, csv.indexOf("PhaseTemplateBegin,In Work,INWORK,,,") < csv.indexOf("PhaseTemplateBegin,Released,RELEASED,,,"));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (first != null)
					deleteTemplate(first);
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void loadsSameTemplateTwiceInOneFile() throws Exception {
		String name = "Twice loaded life cycle " + System.nanoTime();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("LoadLifeCycleTest" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = null;
			try {
				cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", containerRef);
				load(containerRef, name, "first", "second");
				LifeCycleTemplate second = LifeCycleHelper.service.getLifeCycleTemplate(name, containerRef);
				assertEquals("second", ((LifeCycleTemplateMaster) second.getMaster()).getDescription());
				assertEquals(2, LifeCycleHelper.service.getPhaseTemplates(second).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				LifeCycleTemplate loaded = LifeCycleHelper.service.getLifeCycleTemplate(name, containerRef);
				if (loaded != null)
					deleteTemplate(loaded);
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static void load(WTContainerRef containerRef, String name, String... descriptions) throws Exception {
		Hashtable cmdLine = new Hashtable();
		cmdLine.put("TARGET_CONTAINER_KEY", containerRef);
		Vector<String> data = new Vector<String>();
		for (String description : descriptions)
			data.addAll(Arrays.asList(
				"LifeCycleTemplateBegin," + name + "," + description + ",wt.doc.WTDocument,,true,false,false",
				"PhaseTemplateBegin,In Work,INWORK,,,",
				"PhaseTemplateEnd",
				"PhaseTemplateBegin,Released,RELEASED,,,",
				"PhaseTemplateEnd",
				"LifeCycleTemplateEnd"));
		InProcessServer.load(Arrays.asList(
				"LifeCycleTemplateBegin~create~wt.lifecycle.LoadLifeCycle.createLifeCycleTemplate~name~description~supportedClass~folderLocation~enabled~routing~basic",
				"PhaseTemplateBegin~create~wt.lifecycle.LoadLifeCycle.createPhaseTemplateBegin~name~phaseState~phaseWorkflow~gateWorkflow~seriesSelector",
				"PhaseTemplateEnd~create~wt.lifecycle.LoadLifeCycle.createPhaseTemplateEnd",
				"LifeCycleTemplateEnd~create~wt.lifecycle.LoadLifeCycle.createLifeCycleTemplateEnd"), data, null, cmdLine);
	}

	private static void deleteTemplate(LifeCycleTemplate template) throws Exception {
		Persistable master = template.getMaster();
		QuerySpec iterations = new QuerySpec(LifeCycleTemplate.class);
		iterations.appendWhere(new SearchCondition(LifeCycleTemplate.class, "masterReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { 0 });
		for (Persistable iteration : all(PersistenceHelper.manager.find(iterations))) {
			for (Persistable link : linked(PhaseLink.class, "roleAObjectRef.key.id", iteration)) {
				PhaseTemplate phase = (PhaseTemplate) ((PhaseLink) link).getRoleBObject();
				for (Persistable succession : linked(PhaseSuccession.class, "roleAObjectRef.key.id", phase))
					PersistenceHelper.manager.delete(succession);
				PersistenceHelper.manager.delete(link);
				PersistenceHelper.manager.delete(phase);
			}
		}
		for (Persistable iteration : all(PersistenceHelper.manager.find(iterations)))
			PersistenceHelper.manager.delete(iteration);
		PersistenceHelper.manager.delete(master);
		InProcessServer.removeBranch(template.getBranchIdentifier());
	}

	private static Vector<Persistable> linked(Class linkClass, String role, Persistable object) throws Exception {
		QuerySpec spec = new QuerySpec(linkClass);
		spec.appendWhere(new SearchCondition(linkClass, role, SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(object).getId())), new int[] { 0 });
		return all(PersistenceHelper.manager.find(spec));
	}

	private static Vector<Persistable> all(QueryResult result) {
		Vector<Persistable> found = new Vector<Persistable>();
		while (result.hasMoreElements())
			found.add((Persistable) result.nextElement());
		return found;
	}
}
