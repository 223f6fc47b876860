package wt.workflow.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.imported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.vc.IterationInfo;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WorkItem;

/**
 * A workflow template exports through the export service (ExpImpForWfProcessTemplate, registered for its class) with its
 * nodes and links and imports into a context without it as a template of the same nodes and links, whose process gives
 * its first activity's assignee a work item.
 */
public class ExpImpForWfProcessTemplateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void templateExportsAndImportsWithItsNodesAndLinks() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef source = InProcessServer.siteWithDefaultLifeCycle("WfIxbA" + System.nanoTime()).getContainerReference();
			String name = "wf" + System.nanoTime();
			WfProcessTemplate template = template(name, source);
			File jar = exported(template, source, "<name>" + name + "</name>", "<name>Review</name>", "<NodeTemplateLink>");
			WTContainerRef target = InProcessServer.siteWithDefaultLifeCycle("WfIxbB" + System.nanoTime()).getContainerReference();
			importedWell(jar, target);
			File none = File.createTempFile("none", ".jar");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(none))) {
				zip.putNextEntry(new ZipEntry("readme.txt"));
			}
			assertFalse(imported(none, target).getOutcome());
			WfProcessTemplate back = WfDefinerHelper.service.getProcessDefinition(name, target, false);
			assertEquals(graph(template), graph(back));
			WfProcess process = WfEngineHelper.service.startProcess(WfEngineHelper.service.createProcess(back, null, target), new ProcessData());
			QuerySpec activities = new QuerySpec(WfAssignedActivity.class);
			activities.appendWhere(new SearchCondition(WfAssignedActivity.class, "parentProcessRef.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier(process).getId())), new int[] { 0 });
			activities.appendAnd();
			activities.appendWhere(new SearchCondition(WfAssignedActivity.class, "name", SearchCondition.EQUAL, "Review"), new int[] { 0 });
			QuerySpec items = new QuerySpec(WorkItem.class);
			items.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier((WfAssignedActivity) PersistenceHelper.manager.find(activities).nextElement()).getId())),
					new int[] { 0 });
			assertEquals(1, PersistenceHelper.manager.find(items).size());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static WfProcessTemplate template(String name, WTContainerRef containerRef) throws Exception {
		WfProcessTemplateMaster master = new WfProcessTemplateMaster();
		master.setName(name);
		master.setContainerReference(containerRef);
		WfProcessTemplate template = new WfProcessTemplate();
		template.setMaster(master);
		template.setIterationInfo(IterationInfo.newIterationInfo());
		template.setContainerReference(containerRef);
		FolderHelper.assignLocation(template, "/System", containerRef);
		template = (WfProcessTemplate) PersistenceHelper.manager.store(template);
		WfAssignedActivityTemplate review = new WfAssignedActivityTemplate();
		WfPrincipalAssignee assignee = new WfPrincipalAssignee();
		assignee.setPrincipal(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
		review.addPrincipalAssignee(assignee);
		WfNodeTemplate previous = template;
		for (WfNodeTemplate node : new WfNodeTemplate[] { review, new WfInternalMethodTemplate(), new WfAssignedActivityTemplate(), template }) {
			if (node != template) {
				node.setName(node == review ? "Review" : node instanceof WfInternalMethodTemplate ? "Robot" : "Approve");
				node.setParentTemplate(ObjectReference.newObjectReference(template));
				node = (WfNodeTemplate) PersistenceHelper.manager.store(node);
			}
			NodeTemplateLink link = new NodeTemplateLink();
			link.setParentTemplate(ObjectReference.newObjectReference(template));
			link.setRoleAObject(previous);
			link.setRoleBObject(node);
			PersistenceHelper.manager.store(link);
			previous = node;
		}
		return template;
	}

	private static String graph(WfProcessTemplate template) throws Exception {
		QuerySpec spec = new QuerySpec(NodeTemplateLink.class);
		spec.appendWhere(new SearchCondition(NodeTemplateLink.class, "parentTemplate.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
		TreeSet<String> links = new TreeSet<String>();
		for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();) {
			NodeTemplateLink link = (NodeTemplateLink) result.nextElement();
			links.add(name(link.getRoleAObject(), template) + "->" + name(link.getRoleBObject(), template));
		}
		return links.toString();
	}

	private static String name(Object node, WfProcessTemplate template) {
		return node.equals(template) ? "process" : ((WfNodeTemplate) node).getName();
	}
}
