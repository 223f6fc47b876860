package wt.workflow.templates;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.IterationInfo;
import wt.vc.Mastered;

/**
 * The Task tab of an activity's property sheet lists the task form templates of the activity's context for its task and
 * form format: only the enabled ones of that task and format.
 */
public class StandardTaskFormTemplateServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static TaskFormTemplate store(String name, String format, boolean enabled, WTContainerRef context) throws Exception {
		TaskFormTemplateMaster master = new TaskFormTemplateMaster();
		master.setName(name);
		master.setTaskType("review");
		master.setTypeFormat(format);
		master.setEnabled(enabled);
		TaskFormTemplate template = new TaskFormTemplate();
		template.setMaster((Mastered) PersistenceHelper.manager.store(master));
		template.setIterationInfo(IterationInfo.newIterationInfo());
		template.setContainerReference(context);
		return (TaskFormTemplate) PersistenceHelper.manager.store(template);
	}

	@Test
	public void listsTheEnabledTemplatesOfATaskAndFormat() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("TaskFormTest" + System.nanoTime());
			WTContainerRef context = WTContainerRef.newWTContainerRef(container);
			List<TaskFormTemplate> templates = List.of(store("Review form", "jsp", true, context), store("Old review form", "jsp", false, context),
					store("Review print", "xdp", true, context));
			try {
				assertEquals(List.of("Review form"), TaskFormTemplateHelper.service.getAllTaskFormTemplateName(context, "review", "jsp"));
			}
			finally {
				for (TaskFormTemplate template : templates) {
					PersistenceServerHelper.manager.remove(template);
					PersistenceServerHelper.manager.remove(template.getMaster());
				}
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
