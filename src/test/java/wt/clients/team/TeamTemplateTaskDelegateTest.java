package wt.clients.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JTextArea;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.gui.ChangeIdentityDialog;
import wt.clients.gui.ExceptionDialog;
import wt.clients.gui.OkCancelDialog;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.project.Role;
import wt.session.SessionContext;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.util.WTContext;
import wt.util.WTMessage;

/**
 * Renames and deletes a team template through TeamTemplateTaskDelegate, as ProjectAdminApplet's Rename... and Delete
 * do, over the services started in this JVM (on the event thread, which holds the method context): the rename dialog
 * shows the name, refuses an empty one and renames; Delete asks first, keeps the template on Cancel and deletes it, with its
 * role maps, on OK.
 */
public class TeamTemplateTaskDelegateTest {

	private interface Task {
		void run() throws Exception;
	}

	private static void onEventThread(Task task) throws Exception {
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				task.run();
			}
			catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	private static <T extends Component> T find(Class<? extends Window> window, Class<T> type, String label) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (window.isInstance(w) && w.isShowing()) {
					Vector<Component> all = new Vector<Component>();
					all.add(w);
					for (int j = 0; j < all.size(); j++) {
						Component c = all.get(j);
						if (type.isInstance(c) && (label == null || label.equals(((Button) c).getLabel())))
							return type.cast(c);
						if (c instanceof Container)
							for (Component k : ((Container) c).getComponents())
								all.add(k);
					}
				}
			Thread.sleep(100);
		}
		throw new AssertionError(type + " in " + window);
	}

	private static void press(Class<? extends Window> window, String key) throws Exception {
		Button button = find(window, Button.class, WTMessage.getLocalizedMessage("wt.clients.gui.GuiRB", key, null, WTContext.getContext().getLocale()));
		EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
	}

	private static boolean[] launch(Task task) {
		boolean[] done = new boolean[1];
		EventQueue.invokeLater(() -> {
			try {
				task.run();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			done[0] = true;
		});
		return done;
	}

	private static void await(boolean[] done) throws Exception {
		for (int i = 0; i < 100 && !done[0]; i++)
			Thread.sleep(100);
		assertEquals(true, done[0]);
	}

	@Test
	public void renamesAndDeletesATeamTemplate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		String name = "DelegateTest" + System.currentTimeMillis();
		Object[] held = new Object[3];
		Vector<RefreshEvent> events = new Vector<RefreshEvent>();
		RefreshService.getRefreshService().addRefreshListener(events::add);
		onEventThread(() -> {
			InProcessServer.start();
			held[0] = new SessionContext.TempSessionContext();
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			held[1] = InProcessServer.siteCabinet(name);
			held[2] = TeamHelper.service.createTeamTemplate(((Cabinet) held[1]).getContainerReference(), name, "/System", null, null, true).getObject();
			TeamHelper.service.addRolePrincipalMap(Role.SUBMITTER, null, (TeamTemplate) held[2]);
		});
		WTContainerRef containerRef = ((Cabinet) held[1]).getContainerReference();
		TeamTemplateTaskDelegate delegate = new TeamTemplateTaskDelegate();
		try {
			delegate.setObject(held[2]);
			boolean[] done = launch(delegate::launchRenameTask);
			TextField field = find(ChangeIdentityDialog.class, TextField.class, null);
			assertEquals(name, field.getText());
			field.setText("");
			press(ChangeIdentityDialog.class, "okButtonLbl");
			JTextArea message = find(ExceptionDialog.class, JTextArea.class, null);
			assertEquals(WTMessage.getLocalizedMessage("wt.clients.gui.GuiRB", "nameRequired", null, WTContext.getContext().getLocale()), message.getText());
			EventQueue.invokeLater(((Window) message.getTopLevelAncestor())::dispose);
			field.setText(name + "b");
			press(ChangeIdentityDialog.class, "okButtonLbl");
			await(done);
			assertEquals(name + "b", ((TeamTemplate) events.lastElement().getTarget()).getName());
			onEventThread(() -> held[2] = TeamHelper.service.getTeamTemplate(containerRef, name + "b"));
			assertNotNull(held[2]);

			delegate.setObject(held[2]);
			done = launch(delegate::launchDeleteTask);
			press(OkCancelDialog.class, "cancelButtonLbl");
			await(done);
			onEventThread(() -> assertNotNull(TeamHelper.service.getTeamTemplate(containerRef, name + "b")));
			done = launch(delegate::launchDeleteTask);
			press(OkCancelDialog.class, "okButtonLbl");
			await(done);
			assertEquals(2, events.lastElement().getAction());
			onEventThread(() -> assertNull(TeamHelper.service.getTeamTemplate(containerRef, name + "b")));
			held[2] = null;
			onEventThread(() -> assertEquals(0, TeamHelper.service.findRolePrincipalMap(null, null, (TeamTemplate) delegate.getObject()).size()));
		}
		finally {
			onEventThread(() -> {
				try {
					InProcessServer.setSiteContainer(null);
					if (held[2] != null)
						PersistenceHelper.manager.delete((TeamTemplate) held[2]);
					if (held[1] != null) {
						PersistenceHelper.manager.delete((Cabinet) held[1]);
						InProcessServer.deleteWithDomains((ExchangeContainer) containerRef.getReferencedContainer());
					}
				}
				finally {
					if (held[0] != null)
						((SessionContext.TempSessionContext) held[0]).close();
					InProcessServer.stop();
				}
			});
		}
	}
}
