package wt.clients.beans.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.clients.step.WTChooser;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.StringValue;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * The chooser takes its scheme from the ChooserOptions of its class, searches that class by the criteria of the
 * scheme's attributes (a * matches any text) and lists what it finds; OK reaches its listeners. Its IBA tab narrows
 * the search to the holders of a matching attribute value.
 */
public class WTChooserTest {

	@BeforeClass
	public static void startServices() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		EventQueue.invokeAndWait(InProcessServer::stop);
	}

	@Test
	public void findsPartMastersByNumberPattern() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("WTChooser test");
			Transaction transaction = new Transaction();
			try {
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
			}
		});
	}

	@Test
	public void narrowsByAnAttributeValueOnItsIbaTab() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("WTChooser IBA test");
			Transaction transaction = new Transaction();
			try {
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					transaction.start();
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					String number = "IBA" + System.nanoTime();
					WTContainerRef context = WTContainerRef.newWTContainerRef(InProcessServer.storeWithDomains(number));
					Cabinet cabinet = FolderHelper.service.createCabinet("System", (AdminDomainRef) null, "test", context);
					WTPart[] parts = new WTPart[2];
					for (int i = 0; i < parts.length; i++) {
						parts[i] = WTPart.newWTPart(number + i, "bracket");
						WTContainerHelper.setContainer(parts[i], context);
						FolderHelper.assignLocation(parts[i], cabinet);
						parts[i] = (WTPart) PersistenceHelper.manager.store(parts[i]);
					}
					AttributeOrgDefaultView organizer = IBADefinitionHelper.service.createAttributeOrganizer(
							new AttributeOrgDefaultView("Organizer" + number, "test", null));
					StringDefView finish = (StringDefView) IBADefinitionHelper.service.createAttributeDefinition(
							new StringDefView("finish" + number, "test", organizer));
					StringDefinition definition = (StringDefinition) PersistenceHelper.manager.refresh(finish.getObjectID());
					PersistenceHelper.manager.store(StringValue.newStringValue(definition, parts[1], null, "anodized"));
					frame.setVisible(true);
					WTChooser chooser = new WTChooser("wt.part.WTPart", "Find part", frame);
					WTQuery query = chooser;
					query.criteriaFields.elementAt(0).setText(number + "*");
					query.find();
					assertEquals(2, chooser.getMyList().totalDetails());
					query.ibaNameField.setText("finish" + number);
					query.ibaValueField.setText("anod*");
					query.find();
					assertEquals(1, chooser.getMyList().totalDetails());
					assertEquals(PersistenceHelper.getObjectIdentifier(parts[1]),
							PersistenceHelper.getObjectIdentifier(chooser.getMyList().getDetail(0)));
					chooser.setIbaTabVisible(false);
					query.find();
					assertEquals(2, chooser.getMyList().totalDetails());
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
			finally {
				frame.dispose();
				transaction.rollback();
			}
		});
	}
}
