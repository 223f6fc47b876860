package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;

import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.gui.MessageDialog;
import wt.clients.step.WTChooser;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;

/**
 * The uses panel lists a part's usages with the repository that manages each one, refuses to remove a usage that
 * another repository manages or to take its quantity from the spinner, adds the masters picked in its chooser (which has no IBA tab) and saves them as usage links.
 */
public class UsesPanelTest {

	@Test
	public void listsGuardsAddsAndSavesUsages() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("UsesPanel test");
			Transaction transaction = new Transaction();
			try {
				InProcessServer.start();
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					transaction.start();
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					ExchangeContainer container = InProcessServer.storeWithDomains("Uses" + System.nanoTime());
					WTContainerRef context = WTContainerRef.newWTContainerRef(container);
					Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", context);
					WTPart part = WTPart.newWTPart("ASM" + System.nanoTime(), "assembly");
					WTContainerHelper.setContainer(part, context);
					FolderHelper.assignLocation(part, cabinet);
					part = (WTPart) PersistenceHelper.manager.store(part);
					WTPartMaster bolt = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("BOLT" + System.nanoTime(), "bolt").getMaster());
					WTPartMaster nut = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart("NUT" + System.nanoTime(), "nut").getMaster());
					WTPartUsageLink link = PartHelper.savePartUsageLink(WTPartUsageLink.newWTPartUsageLink(part, bolt));
					Repository owner = (Repository) PersistenceHelper.manager.store(Repository.newRepository("uses" + System.nanoTime(), "owner.example"));
					FederatableServerHelper.service.assignAndStoreUfid(link, new Ufid("wt.part.WTPartUsageLink:" + System.nanoTime(), owner));

					UsesPanel panel = new UsesPanel();
					frame.add(panel);
					frame.setSize(600, 400);
					frame.setVisible(true);
					panel.setPartItem(new PartItem(part));
					panel.setUpdateMode(true);
					panel.setPartItem();
					assertEquals(1, panel.usesMultiList.getNumberOfRows());
					assertEquals(bolt.getNumber(), panel.usesMultiList.getCellText(0, UsesPanel.NUMBER_COLUMN));
					assertEquals("owner.example", panel.usesMultiList.getCellText(0, UsesPanel.MANAGED_BY_COLUMN));

					int[] messages = new int[1];
					whenShown(frame, MessageDialog.class, dialog -> {
						messages[0]++;
						dialog.dispose();
					});
					panel.usesMultiList.setSelectedRow(0);
					panel.removeUsesButton_Action(null);
					assertEquals(1, messages[0]);
					assertEquals(1, panel.usesMultiList.getNumberOfRows());
					String quantity = panel.usesMultiList.getCellText(0, UsesPanel.QTY_COLUMN);
					panel.qtyListSpinner.setCurrentDoubleValue(7);
					assertEquals(quantity, panel.usesMultiList.getCellText(0, UsesPanel.QTY_COLUMN));

					int[] fields = new int[1];
					whenShown(frame, JDialog.class, dialog -> {
						WTChooser chooser = (WTChooser) dialog.getContentPane().getComponent(0);
						List<TextField> criteria = components(chooser, TextField.class);
						fields[0] = criteria.size();
						criteria.get(0).setText(nut.getNumber());
						criteria.get(0).dispatchEvent(new ActionEvent(criteria.get(0), ActionEvent.ACTION_PERFORMED, ""));
						chooser.getMyList().selectRow(0);
						for (Button button : components(chooser, Button.class))
							if (button.getLabel().equals("OK"))
								button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "OK"));
					});
					panel.addUsesButton_Action(null);
					assertEquals(2, fields[0]);
					assertEquals(2, panel.usesMultiList.getNumberOfRows());
					assertEquals(nut.getNumber(), panel.usesMultiList.getCellText(0, UsesPanel.NUMBER_COLUMN));
					assertEquals("", panel.usesMultiList.getCellText(0, UsesPanel.MANAGED_BY_COLUMN));

					assertTrue(panel.save());
					WTPartUsageLink[] links = PartHelper.getUsesInterface(part);
					assertEquals(2, links.length);
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
			finally {
				frame.dispose();
				transaction.rollback();
				InProcessServer.stop();
			}
		});
	}

	@Test
	public void takesAHelpListenerWithoutAHelpContext() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		new UsesPanel().addHelpListener(event -> { });
	}

	/** Runs the action on the first showing window of that type that the frame owns, once one shows (at most 5 s). */
	private static <T extends Window> void whenShown(Frame frame, Class<T> type, Consumer<T> action) {
		long end = System.currentTimeMillis() + 5000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Window w : Window.getWindows())
				if (w.getOwner() == frame && w.isShowing() && type.isInstance(w)) {
					action.accept(type.cast(w));
					return;
				}
			if (System.currentTimeMillis() < end)
				EventQueue.invokeLater(poll[0]);
		};
		EventQueue.invokeLater(poll[0]);
	}

	private static <T extends Component> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(components((Container) c, type));
		}
		return found;
	}
}
