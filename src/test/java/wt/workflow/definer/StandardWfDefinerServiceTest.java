package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.gui.MoveObjectDialog;
import wt.clients.workflow.definer.ProcessInfo;
import wt.clients.workflow.definer.Server;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.services.ServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;
import wt.vc.IterationInfo;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfTransition;
import wt.workflow.externalize.WfExternalizeService;

/**
 * Starts the services of wt.services.properties in this JVM and stores two process templates in a container: the
 * definer service lists both, only the enabled one as enabled, finds a definition by name, and drops a template from
 * the enabled ones once it is disabled, and copies a template under a new name.
 */
public class StandardWfDefinerServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static WfProcessTemplate store(String name, boolean enabled, WTContainerRef context, Cabinet cabinet) throws Exception {
		WfProcessTemplateMaster master = new WfProcessTemplateMaster();
		master.setName(name);
		master.setEnabled(enabled);
		master.setContainerReference(context);
		WfProcessTemplate template = new WfProcessTemplate();
		template.setDescription(name + " process");
		template.setMaster(master);
		template.setIterationInfo(IterationInfo.newIterationInfo());
		template.setContainerReference(context);
		FolderHelper.assignLocation(template, cabinet);
		return (WfProcessTemplate) PersistenceHelper.manager.store(template);
	}

	private static List<String> names(QueryResult templates) {
		List<String> names = new ArrayList<String>();
		while (templates.hasMoreElements())
			names.add(((WfProcessTemplate) templates.nextElement()).getName());
		return names;
	}

	@Test
	public void listsEnablesAndFindsTemplatesOfAContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("DefinerTest" + System.nanoTime());
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("DefinerTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
			List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
			try {
				templates.add(store("Review", true, context, cabinet));
				templates.add(store("Approve", false, context, cabinet));
				assertEquals(2, names(WfDefinerHelper.service.getAllTemplates(context, true)).size());
				assertEquals(List.of("Review"), names(WfDefinerHelper.service.getEnabledTemplates(context)));
				assertEquals(PersistenceHelper.getObjectIdentifier(templates.get(1).getMaster()),
						PersistenceHelper.getObjectIdentifier(WfDefinerHelper.service.getProcessDefinition("Approve", context)));
				assertNull(WfDefinerHelper.service.getProcessDefinition("Missing", context));
				WfDefinerHelper.service.setEnabled((WfProcessTemplateMaster) templates.get(0).getMaster(), false);
				assertFalse(names(WfDefinerHelper.service.getEnabledTemplates(context)).contains("Review"));
				String selection = "OR:" + PersistenceHelper.getObjectIdentifier(templates.get(0)).getStringValue();
				List selected = WfDefinerHelper.service.getSelectedTemplates(selection);
				assertEquals(1, selected.size());
				assertEquals("Review", ((WfProcessTemplate) selected.get(0)).getName());
				templates.add((WfProcessTemplate) WfDefinerHelper.service.copyTemplateObject(templates.get(0), "Review copy", context));
				assertEquals(3, names(WfDefinerHelper.service.getAllTemplates(context, false)).size());
				assertEquals("Review", templates.get(0).getName());
				assertEquals(templates.get(0).getDescription(), WfDefinerHelper.service.getProcessDefinition("Review copy", context, false).getDescription());
			}
			finally {
				delete(templates, cabinet, container);
			}
		}
	}

	/** ProcessEditor's Enabled box: Server.setTemplateEnable finds the template's master by name in its context. */
	@Test
	public void enabledBoxDisablesAndEnablesATemplate() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("EnableTest" + System.nanoTime());
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("EnableTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
			List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
			try {
				templates.add(store("Review", true, context, cabinet));
				Server.setTemplateEnable("Review", Boolean.FALSE, context);
				assertTrue(names(WfDefinerHelper.service.getEnabledTemplates(context)).isEmpty());
				Server.setTemplateEnable("Review", Boolean.TRUE, context);
				assertEquals(List.of("Review"), names(WfDefinerHelper.service.getEnabledTemplates(context)));
			}
			finally {
				delete(templates, cabinet, container);
			}
		}
	}

	/**
	 * ProcessEditor's Edit and Check In: the working copy of a template has the template's activity and link and its
	 * robot's step link, an activity added to it is kept by the checked-in iteration, which takes the step link too,
	 * and the first iteration keeps its own nodes.
	 */
	@Test
	public void checkOutCopiesTheNodesAndCheckInKeepsThem() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("CheckOutTest" + System.nanoTime());
			InProcessServer.setSiteContainer(container);
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Site master = InProcessServer.preferLocalSite(context);
			Cabinet cabinet = FolderHelper.service.createCabinet("CheckOutTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
			List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
			Workable checkedIn = null;
			try {
				WfProcessTemplate template = store("Review", true, context, cabinet);
				templates.add(template);
				NodeTemplateLink link = new NodeTemplateLink();
				link.setParentTemplate(ObjectReference.newObjectReference(template));
				link.setRoleAObject(template);
				link.setRoleBObject(activity("Check", template));
				PersistenceHelper.manager.store(link);
				WfInternalMethodTemplate robot = new WfInternalMethodTemplate();
				robot.setName("Robot");
				robot.setParentTemplate(ObjectReference.newObjectReference(template));
				PersistenceHelper.manager.store(ProcessStepTemplateLink.newProcessStepTemplateLink(template, (WfInternalMethodTemplate) PersistenceHelper.manager.store(robot)));
				Workable working = WorkInProgressHelper.service.checkout(template, cabinet, null).getWorkingCopy();
				assertEquals(List.of("Check", "Robot"), nodeNames(working));
				assertEquals(PersistenceHelper.getObjectIdentifier(working), ((WfNodeTemplate) step(working).getStep()).getParentTemplate().getKey());
				NodeTemplateLink workingLink = (NodeTemplateLink) parts(NodeTemplateLink.class, working).get(0);
				assertEquals(PersistenceHelper.getObjectIdentifier(working), workingLink.getRoleAObjectRef().getKey());
				assertEquals(PersistenceHelper.getObjectIdentifier((Persistable) parts(WfNodeTemplate.class, working).get(0)),
						workingLink.getRoleBObjectRef().getKey());
				activity("Approve", (WfProcessTemplate) working);
				assertTrue(((WfProcessTemplate) working).isEnabled());
				Server.setTemplateEnable("Review", Boolean.FALSE, context);
				checkedIn = WorkInProgressHelper.service.checkin(working, null);
				assertFalse(((WfProcessTemplate) checkedIn).isEnabled());
				assertEquals(List.of("Approve", "Check", "Robot"), nodeNames(checkedIn));
				assertEquals(1, parts(NodeTemplateLink.class, checkedIn).size());
				assertEquals(PersistenceHelper.getObjectIdentifier(checkedIn), ((WfNodeTemplate) step(checkedIn).getStep()).getParentTemplate().getKey());
				assertEquals(List.of("Check", "Robot"), nodeNames(template));
				assertEquals(PersistenceHelper.getObjectIdentifier(robot), step(template).getRoleBObjectRef().getKey());
			}
			finally {
				if (checkedIn != null)
					PersistenceServerHelper.manager.remove(checkedIn);
				delete(templates, cabinet, container);
				InProcessServer.setSiteContainer(null);
				InProcessServer.forgetLocalSite(master);
			}
		}
	}

	/**
	 * ProcessEditor opened again over a template that the user has checked out: its row is the user's working copy,
	 * while another user and the enabled templates get the original.
	 */
	@Test
	public void listsTheUsersOwnWorkingCopyInPlaceOfItsOriginal() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("WorkingCopyTest" + System.nanoTime());
			InProcessServer.setSiteContainer(container);
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("WorkingCopyTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
			Cabinet personal = FolderHelper.service.createPersonalCabinet(SessionHelper.manager.getPrincipal());
			WTUser other = WTUser.newWTUser("other" + System.nanoTime());
			other.setLast(other.getName());
			other = (WTUser) OrganizationServicesHelper.manager.createPrincipal(other);
			List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
			try {
				templates.add(store("Review", true, context, cabinet));
				Workable working = WorkInProgressHelper.service.checkout(templates.get(0), personal, null).getWorkingCopy();
				ProcessInfo row = (ProcessInfo) Server.getTemplates(context).get("Review:" + container.getName());
				assertEquals(PersistenceHelper.getObjectIdentifier(working).toString(), row.getOid());
				assertTrue(row.isWorkingCopy());
				assertFalse(WorkInProgressHelper.isWorkingCopy((Workable) WfDefinerHelper.service.getEnabledTemplates(context).nextElement()));
				SessionHelper.manager.setPrincipal(other.getName());
				assertFalse(WorkInProgressHelper.isWorkingCopy((Workable) WfDefinerHelper.service.getAllTemplates(context, false).nextElement()));
				SessionHelper.manager.setAdministrator();
				WorkInProgressHelper.service.undoCheckout(working);
			}
			finally {
				PersistenceServerHelper.manager.remove(personal);
				PersistenceServerHelper.manager.remove(FolderHelper.service.getPersonalCabinet(other));
				PersistenceServerHelper.manager.remove(other);
				delete(templates, cabinet, container);
				InProcessServer.setSiteContainer(null);
			}
		}
	}

	private static WfAssignedActivityTemplate activity(String name, WfProcessTemplate template) throws Exception {
		WfAssignedActivityTemplate activity = new WfAssignedActivityTemplate();
		activity.setName(name);
		activity.setParentTemplate(ObjectReference.newObjectReference(template));
		return (WfAssignedActivityTemplate) PersistenceHelper.manager.store(activity);
	}

	private static List parts(Class partClass, Workable template) throws Exception {
		QuerySpec spec = new QuerySpec(partClass);
		spec.appendWhere(new SearchCondition(partClass, "parentTemplate.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
		List parts = new ArrayList();
		for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
			parts.add(result.nextElement());
		return parts;
	}

	private static ProcessStepTemplateLink step(Workable template) throws Exception {
		QuerySpec spec = new QuerySpec(ProcessStepTemplateLink.class);
		spec.appendWhere(new SearchCondition(ProcessStepTemplateLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		assertEquals(1, result.size());
		return (ProcessStepTemplateLink) result.nextElement();
	}

	private static List<String> nodeNames(Workable template) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object node : parts(WfNodeTemplate.class, template))
			names.add(((WfNodeTemplate) node).getName());
		Collections.sort(names);
		return names;
	}

	/**
	 * ProcessEditor's New and Move: whether a user may create templates in a container is answered by the policy of its
	 * Default domain (no rule there: no), and Move offers a template of a child container its parent, by name,
	 * and files it in the parent's cabinet; the parent, its own container, offers none.
	 */
	@Test
	public void templateIsCreatedByPolicyAndMovesToTheParentContainer() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer parent = InProcessServer.storeWithDomains("MoveParent" + System.nanoTime());
			WTContainerRef parentRef = WTContainerRef.newWTContainerRef(parent);
			ExchangeContainer child = ExchangeContainer.newExchangeContainer();
			child.setName("MoveChild" + System.nanoTime());
			child.setContainerReference(parentRef);
			child.setDefaultDomainReference(parent.getDefaultDomainReference());
			child.setDomainRef(parent.getSystemDomainReference());
			WTContainerRef childRef = WTContainerRef.newWTContainerRef((ExchangeContainer) PersistenceHelper.manager.store(child));
			Cabinet from = FolderHelper.service.createCabinet("MoveFrom" + System.nanoTime(), parent.getDefaultDomainReference(), "test", childRef);
			Cabinet to = FolderHelper.service.createCabinet("MoveTo" + System.nanoTime(), parent.getDefaultDomainReference(), "test", parentRef);
			WfProcessTemplate template = store("Moved", true, childRef, from);
			try {
				SessionServerHelper.manager.setAccessEnforced(true);
				assertFalse(WfDefinerHelper.service.canCreateWorkflowTemplate((WTUser) SessionHelper.manager.getPrincipal(), childRef));
				SessionServerHelper.manager.setAccessEnforced(false);
				assertTrue(MoveObjectDialog.getContainerReferences(parentRef).isEmpty());
				Set targets = MoveObjectDialog.getContainerReferences(childRef);
				assertEquals(1, targets.size());
				assertEquals(parent.getName(), ((WTContainerRef) targets.iterator().next()).getName());
				FolderHelper.service.changeFolder(template, to);
				assertEquals(PersistenceHelper.getObjectIdentifier(to),
						PersistenceHelper.getObjectIdentifier(FolderHelper.service.getFolder((WfProcessTemplate) PersistenceHelper.manager.refresh(template))));
			}
			finally {
				InProcessServer.removeWithBranch(template);
				PersistenceHelper.manager.delete(from);
				PersistenceHelper.manager.delete(to);
				PersistenceHelper.manager.delete(child);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(parent)));
			}
		}
	}

	private static void delete(List<WfProcessTemplate> templates, Cabinet cabinet, ExchangeContainer container) throws Exception {
		MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
		for (WfProcessTemplate template : templates)
			InProcessServer.removeWithBranch(template);
		PersistenceHelper.manager.delete(cabinet);
		InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
	}

	/**
	 * ProcessEditor's Externalize: the transition conditions of a template are written as methods of a generated class in
	 * the package given, compiled onto the codebase; a second run with an unchanged template has nothing to do, a changed
	 * condition that does not compile is reported as such.
	 */
	@Test
	public void externalizesTheExpressionsOfATemplate() throws Exception {
		WTProperties properties = WTProperties.getLocalProperties();
		File sources = new File(properties.getProperty("wt.workflow.externalize.sourceDirectory"));
		File classes = new File(properties.getProperty("wt.workflow.externalize.classesDirectory"), "wfexttest");
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("ExternalizeTest" + System.nanoTime());
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			Cabinet cabinet = FolderHelper.service.createCabinet("ExternalizeTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
			List<WfProcessTemplate> templates = new ArrayList<WfProcessTemplate>();
			try {
				WfProcessTemplate template = store("Review", true, context, cabinet);
				templates.add(template);
				WfExternalizeService service = ServiceFactory.getService(WfExternalizeService.class);
				long id = PersistenceHelper.getObjectIdentifier(template).getId();
				assertEquals("NO_EXPRESSIONS", service.executeExtern(template, true, false, "wfexttest").get("WFExtExp_" + id));
				template.setTransitionCondition(WfTransition.COMPLETE, "result = variables.get(\"approved\");");
				template = (WfProcessTemplate) PersistenceHelper.manager.modify(template);
				assertFalse(service.validatePreconditionsForExtern(template, "wfexttest", false));
				assertEquals("SUCCESS", service.executeExtern(template, true, false, "wfexttest").get("WFExtExp_" + id));
				assertTrue(service.validatePreconditionsForExtern(template, "wfexttest", true));
				assertEquals("yes", Class.forName("wfexttest.WfExpressions" + id).getMethod("COMPLETE_" + id, Map.class).invoke(null,
						Map.of("approved", "yes")));
				template.setTransitionCondition(WfTransition.COMPLETE, "result = approved;");
				assertEquals("SOME_MODIFICATION_COMPILATION_FAILED", service.executeExtern(template, true, false, "wfexttest").get("WFExtExp_" + id));
			}
			finally {
				delete(templates, cabinet, container);
				FileUtils.deleteDirectory(sources);
				FileUtils.deleteDirectory(classes);
			}
		}
	}
}
