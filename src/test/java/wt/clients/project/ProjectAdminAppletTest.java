package wt.clients.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.AppletHost;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;

public class ProjectAdminAppletTest {

	@Test
	public void appletOpensWithItsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ProjectAdminApplet applet = new ProjectAdminApplet();
		Frame frame = new Frame("ProjectAdminApplet");
		try {
			AppletHost.open(frame, applet, 900, 500, Collections.emptyMap());
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.project.ProjectRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("78"), applet.newButton.getText());
				assertEquals(rb.getString("52"), applet.saveAsButton.getText());
				assertTrue(applet.newButton.isShowing());
			});
			AppletHost.dismissDialogs(frame);
		}
		finally {
			AppletHost.close(frame);
		}
	}

	@Test
	public void selectingATemplateDeletedElsewhereLeavesItsEnabledBox() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String name = "AdminTest" + System.currentTimeMillis();
		ProjectAdminApplet applet = new ProjectAdminApplet();
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		EventQueue.invokeLater(() -> {
			try {
				InProcessServer.start();
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					ExchangeContainer container = InProcessServer.storeWithDomains(name);
					applet.context = WTContainerRef.newWTContainerRef(container);
					Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", applet.context);
					MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
					try {
						TeamTemplate template = (TeamTemplate) TeamHelper.service.createTeamTemplate(applet.context, name, "/System", null, null, true).getObject();
						applet.rb = ResourceBundle.getBundle("wt.clients.project.ProjectRB");
						applet.table = applet.new TemplateTable();
						PersistenceHelper.manager.delete(template);
						applet.table.selectRow(0);
						assertTrue(applet.table.isCheckboxSelected(0, 1));
					}
					finally {
						PersistenceHelper.manager.delete(cabinet);
						InProcessServer.deleteWithDomains(container);
						MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
					}
				}
			}
			catch (Throwable e) {
				failure[0] = e;
			}
			finally {
				InProcessServer.stop();
				done[0] = true;
			}
		});
		int dialogs = 0;
		for (int i = 0; i < 300 && !done[0]; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) {
					EventQueue.invokeAndWait(w::dispose);
					dialogs++;
				}
			Thread.sleep(100);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		assertTrue(done[0]);
		assertEquals(1, dialogs);
	}
}
