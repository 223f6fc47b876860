package wt.clients.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.team.TeamTemplateTaskDelegate;
import wt.clients.util.TaskDelegate;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.jfreechart.applet.AppletFrame;
import wt.method.MethodContext;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Project;
import wt.project.Role;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.util.WTContext;

/**
 * Opens the team template definition frame, as TeamTemplateTaskDelegate does for ProjectAdminApplet's New, over the
 * services started in this JVM, and saves a new team template into the folder its location field names (the
 * context's System cabinet, which the frame offers first); then opens it for ProjectAdminApplet's Update through
 * TeamTemplateTaskDelegate and saves its changed description, enabled flag and roles (a role with a participant
 * removed, one without added); a role mapped only to an actor role gets no empty participant.
 */
public class ProjectDefinitionFrameTest {

	private static boolean dismissDialogs() throws Exception {
		boolean found = false;
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing()) {
				found = true;
				EventQueue.invokeAndWait(w::dispose);
			}
		return found;
	}

	private static void onEventThread(ThrowingRunnable action) throws Exception {
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		EventQueue.invokeLater(() -> {
			try {
				action.run();
			}
			catch (Throwable e) {
				failure[0] = e;
			}
			done[0] = true;
		});
		boolean dialog = false;
		for (int i = 0; i < 300 && !done[0]; i++) {
			dialog |= dismissDialogs();
			Thread.sleep(100);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		assertTrue(done[0]);
		assertTrue("the frame reported an error in a dialog", !dialog);
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void savesANewTeamTemplateIntoItsLocationAndUpdatesIt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String name = "FrameTest" + System.currentTimeMillis();
		ProjectDefinitionFrame[] frame = new ProjectDefinitionFrame[1];
		ExchangeContainer[] container = new ExchangeContainer[1];
		Cabinet[] cabinet = new Cabinet[1];
		SessionContext.TempSessionContext[] session = new SessionContext.TempSessionContext[1];
		onEventThread(() -> {
			InProcessServer.start();
			session[0] = new SessionContext.TempSessionContext();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			container[0] = InProcessServer.storeWithDomains(name);
			cabinet[0] = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container[0]));
			WTContext.getContext().put("containerOid", new ReferenceFactory().getReferenceString(container[0]));
			InProcessServer.setSiteContainer(container[0]);
		});
		try {
			onEventThread(() -> {
				frame[0] = new ProjectDefinitionFrame(new CProject());
				frame[0].setVisible(true);
			});
			onEventThread(() -> {
				assertTrue(frame[0].isShowing());
				assertEquals("/System", frame[0].textLocation.getText());
				frame[0].textProject.setText(name);
				frame[0].currentCProject.addPrincipal(Role.toRole("SUBMITTER").getDisplay(), SessionHelper.manager.getPrincipal());
				((Project) frame[0].currentCProject.getProjectObject()).addActorRole(Role.toRole("PROMOTER"), ActorRole.toActorRole("CREATOR"));
				assertTrue(frame[0].obtainProperties());
				Method save = ProjectDefinitionFrame.class.getDeclaredMethod("saveTeamTemplate");
				save.setAccessible(true);
				assertEquals(Boolean.TRUE, save.invoke(frame[0]));
				TeamTemplate template = TeamHelper.service.getTeamTemplate(WTContainerRef.newWTContainerRef(container[0]), name);
				assertNotNull(template);
				assertEquals("/System", template.getLocation());
				assertEquals(SessionHelper.manager.getPrincipal(), ((WTPrincipalReference) template.getPrincipalTarget(Role.toRole("SUBMITTER")).nextElement()).getPrincipal());
				assertFalse(template.getPrincipalTarget(Role.toRole("PROMOTER")).hasMoreElements());
				frame[0].dispose();
				TaskDelegate delegate = new TeamTemplateTaskDelegate();
				delegate.setObject(template);
				Applet applet = new Applet();
				new AppletFrame(applet, Collections.emptyMap());
				delegate.setParentApplet(applet);
				delegate.launchUpdateTask();
				for (Frame f : Frame.getFrames())
					if (f instanceof ProjectDefinitionFrame && f.isShowing())
						frame[0] = (ProjectDefinitionFrame) f;
				frame[0].textDescription.setText("updated");
				frame[0].enabled.setState(false);
				Project project = (Project) frame[0].currentCProject.getProjectObject();
				project.deleteRole(Role.toRole("SUBMITTER"));
				project.addPrincipal(Role.toRole("PROMOTER"), null);
				assertTrue(frame[0].obtainProperties());
				assertEquals(Boolean.TRUE, save.invoke(frame[0]));
				template = (TeamTemplate) PersistenceHelper.manager.refresh(template);
				assertEquals("updated", template.getDescription());
				assertFalse(template.isEnabled());
				assertEquals(Collections.singletonList(Role.toRole("PROMOTER")), template.getRoles());
			});
		}
		finally {
			dismissDialogs();
			if (frame[0] != null)
				EventQueue.invokeAndWait(frame[0]::dispose);
			onEventThread(() -> {
				try {
					WTContext.getContext().remove("containerOid");
					InProcessServer.setSiteContainer(null);
					MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
					if (container[0] != null) {
						TeamTemplate template = TeamHelper.service.getTeamTemplate(WTContainerRef.newWTContainerRef(container[0]), name);
						if (template != null)
							PersistenceHelper.manager.delete(template);
						if (cabinet[0] != null)
							PersistenceHelper.manager.delete(cabinet[0]);
						InProcessServer.deleteWithDomains(container[0]);
					}
				}
				finally {
					MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
					if (session[0] != null)
						session[0].close();
					InProcessServer.stop();
				}
			});
		}
	}
}
