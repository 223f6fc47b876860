package wt.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.IterationInfo;

/**
 * ProcessEditor's Rename..., Save As... and Delete of process templates: a second template of one name in a context is
 * refused with the editor's message 259, as is Rename... to an empty name, and a deleted template leaves none of its nodes and links.
 */
public class WfProcessTemplateRenameDeleteTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static WfProcessTemplate store(String name, WTContainerRef context, Cabinet cabinet) throws Exception {
		WfProcessTemplateMaster master = new WfProcessTemplateMaster();
		master.setName(name);
		master.setContainerReference(context);
		WfProcessTemplate template = new WfProcessTemplate();
		template.setMaster(master);
		template.setIterationInfo(IterationInfo.newIterationInfo());
		template.setContainerReference(context);
		FolderHelper.assignLocation(template, cabinet);
		return (WfProcessTemplate) PersistenceHelper.manager.store(template);
	}

	private static int count(Class partClass, String column, WfProcessTemplate template) throws Exception {
		QuerySpec spec = new QuerySpec(partClass);
		spec.appendWhere(new SearchCondition(partClass, column, SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(template).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec).size();
	}

	private SessionContext.TempSessionContext session;
	private ExchangeContainer container;
	private WTContainerRef context;
	private Cabinet cabinet;

	@Before
	public void storeContext() throws Exception {
		session = new SessionContext.TempSessionContext();
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		container = InProcessServer.storeWithDomains("RenameDeleteTest" + System.nanoTime());
		context = WTContainerRef.newWTContainerRef(container);
		cabinet = FolderHelper.service.createCabinet("RenameDeleteTest" + System.nanoTime(), (AdminDomainRef) null, "test", context);
	}

	@After
	public void deleteContext() throws Exception {
		for (QueryResult left = WfDefinerHelper.service.getAllTemplates(context, false); left.hasMoreElements();)
			InProcessServer.removeWithBranch((WfProcessTemplate) left.nextElement());
		PersistenceHelper.manager.delete(cabinet);
		InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
		session.close();
	}

	@Test
	public void renameAndSaveAsToANameTakenInTheContextAreRefused() throws Exception {
		store("Review", context, cabinet);
		WfProcessTemplate approve = store("Approve", context, cabinet);
		String taken = WTMessage.getLocalizedMessage("wt.clients.workflow.definer.DefinerRB", "259", null);
		WfProcessTemplateMaster master = (WfProcessTemplateMaster) approve.getMaster();
		WfProcessTemplateMasterIdentity identity = (WfProcessTemplateMasterIdentity) master.getIdentificationObject();
		identity.setName("Review");
		try {
			IdentityHelper.service.changeIdentity(master, identity);
			fail("renamed to a taken name");
		}
		catch (UniquenessException e) {
			assertEquals(taken, e.getLocalizedMessage());
		}
		try {
			WfDefinerHelper.service.copyTemplateObject(approve, "Review", context);
			fail("saved as a taken name");
		}
		catch (UniquenessException e) {
			assertEquals(taken, e.getLocalizedMessage());
		}
		identity.setName("Approved");
		IdentityHelper.service.changeIdentity(master, identity);
		assertEquals("Approved", WfDefinerHelper.service.getLatestIteration(master).getName());
	}

	@Test
	public void renameToAnEmptyNameIsRefused() throws Exception {
		WfProcessTemplateMaster master = (WfProcessTemplateMaster) store("Review", context, cabinet).getMaster();
		WfProcessTemplateMasterIdentity identity = (WfProcessTemplateMasterIdentity) master.getIdentificationObject();
		identity.setName("");
		try {
			IdentityHelper.service.changeIdentity(master, identity);
			fail("renamed to an empty name");
		}
		catch (WTException e) {
			assertEquals("Review", WfDefinerHelper.service.getLatestIteration(master).getName());
		}
	}

	@Test
	public void deleteRemovesTheNodesAndLinksOfTheTemplate() throws Exception {
		WfProcessTemplate review = store("Review", context, cabinet);
		WfAssignedActivityTemplate activity = new WfAssignedActivityTemplate();
		activity.setName("Check");
		activity.setParentTemplate(ObjectReference.newObjectReference(review));
		WfInternalMethodTemplate robot = new WfInternalMethodTemplate();
		robot.setName("Robot");
		robot.setParentTemplate(ObjectReference.newObjectReference(review));
		robot = (WfInternalMethodTemplate) PersistenceHelper.manager.store(robot);
		NodeTemplateLink link = new NodeTemplateLink();
		link.setParentTemplate(ObjectReference.newObjectReference(review));
		link.setRoleAObject(PersistenceHelper.manager.store(activity));
		link.setRoleBObject(robot);
		PersistenceHelper.manager.store(link);
		PersistenceHelper.manager.store(ProcessStepTemplateLink.newProcessStepTemplateLink(review, robot));
		PersistenceHelper.manager.delete(review);
		PersistenceHelper.manager.delete(review.getMaster());
		assertEquals(0, count(WfNodeTemplate.class, "parentTemplate.key.id", review) + count(NodeTemplateLink.class, "parentTemplate.key.id", review)
				+ count(ProcessStepTemplateLink.class, "roleAObjectRef.key.id", review));
	}
}
