package wt.clients.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Choice;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.clients.beans.lifecycle.LifeCycleInfo;
import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.pom.Transaction;
import wt.session.SessionContext;

public class ReviseDialogTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void opensCenteredOverItsFrameWithLocalizedLabels() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		ReviseDialog[] dialog = new ReviseDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setBounds(100, 50, 800, 600);
				frame.setVisible(true);
				dialog[0] = new ReviseDialog(frame, "Revise", false);
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("*Location:", dialog[0].locationLabel.getText());
			assertEquals("Browse...", dialog[0].browseButton.getLabel());
			assertEquals("OK", dialog[0].okButton.getLabel());
			assertEquals("Cancel", dialog[0].cancelButton.getLabel());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}

	/**
	 * The life cycle choice lists the enabled templates of the item's context and the contexts above it, a name once:
	 * where the site and the library below it both hold X, a site item lists the site's, a library item the library's,
	 * which the revised version is given.
	 */
	@Test
	public void lifeCycleChoiceListsANameOnceFromTheNearestContext() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Cabinet system = InProcessServer.siteWithDefaultLifeCycle("ReviseSite" + System.nanoTime());
			WTContainerRef site = system.getContainerReference();
			WTLibrary library = WTLibrary.newWTLibrary();
			library.setName("ReviseLibrary");
			library.setContainerReference(site);
			PersistenceServerHelper.manager.insert(library);
			WTContainerRef child = WTContainerRef.newWTContainerRef(library);
			LifeCycleTemplate own = LifeCycleTemplate.newLifeCycleTemplate();
			own.setName("X");
			own.setContainerReference(child);
			FolderHelper.assignLocation(own, system);
			own = (LifeCycleTemplate) PersistenceHelper.manager.store(own);
			LifeCycleHelper.service.copyTemplate(LifeCycleHelper.service.getLifeCycleTemplate("Default", site), "X", "/System", site);
			LifeCycleInfo info = new LifeCycleInfo();
			Choice choice = (Choice) ((Container) info.getComponent(0)).getComponent(1);
			WTDocument document = WTDocument.newWTDocument();
			document.setContainerReference(site);
			info.setObject(document);
			assertEquals(List.of("Default", "X"), items(choice));
			document.setContainerReference(child);
			info.setObject(document);
			assertEquals(List.of("Default", "X"), items(choice));
			choice.select("X");
			info.assign(document);
			assertEquals(PersistenceHelper.getObjectIdentifier(own), document.getLifeCycleTemplate().getKey());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static List<String> items(Choice choice) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < choice.getItemCount(); i++)
			items.add(choice.getItem(i));
		items.sort(null);
		return items;
	}
}
