package wt.clients.beans.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.step.WTChooser;
import wt.fc.PersistenceHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * The chooser takes its scheme from the ChooserOptions of its class, searches that class by the criteria of the
 * scheme's attributes (a * matches any text) and lists what it finds; OK reaches its listeners.
 */
public class WTChooserTest {

	@Test
	public void findsPartMastersByNumberPattern() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("WTChooser test");
			Transaction transaction = new Transaction();
			try {
				InProcessServer.start();
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					transaction.start();
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					String number = "CHOOSE" + System.nanoTime();
					WTPartMaster master = (WTPartMaster) PersistenceHelper.manager.store(WTPart.newWTPart(number, "bolt").getMaster());
					PersistenceHelper.manager.store(WTPart.newWTPart(number + "X", "nut").getMaster());
					frame.setVisible(true);
					WTChooser chooser = new WTChooser("wt.part.WTPartMaster", "Find part", frame);
					List<String> commands = new ArrayList<String>();
					chooser.addListener(event -> commands.add(event.getCommand()));
					WTQuery query = chooser;
					query.criteriaFields.elementAt(0).setText(number.toLowerCase() + "*");
					query.criteriaFields.elementAt(1).setText("bo*");
					query.find();
					assertEquals(1, chooser.getMyList().totalDetails());
					assertEquals(PersistenceHelper.getObjectIdentifier(master),
							PersistenceHelper.getObjectIdentifier(chooser.getMyList().getDetail(0)));
					assertEquals(number, chooser.getMyList().getCellText(0, 0));
					query.okButton.dispatchEvent(new ActionEvent(query.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
					assertEquals(List.of("OK"), commands);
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
}
