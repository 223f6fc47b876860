package wt.clients.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.vc.VersionControlHelper;

public class IterationHistoryDialogTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void showsLocalizedIterationColumnsAndButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		IterationHistoryDialog[] dialog = new IterationHistoryDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setVisible(true);
				dialog[0] = new IterationHistoryDialog(frame, false);
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Iteration History of", dialog[0].iterationHistoryLabel.getText());
			assertEquals("Comment:", dialog[0].commentsLabel.getText());
			assertEquals("Compare", dialog[0].compareButton.getLabel());
			assertEquals(0, dialog[0].iterationMultiList.getNumberOfRows());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}

	/** Selecting an iteration without a note shows the no-note text and enables View. */
	@Test
	public void selectedIterationWithoutNoteShowsTheNoNoteText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		IterationHistoryDialog dialog = new IterationHistoryDialog(frame, false);
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef context = InProcessServer.siteWithDefaultLifeCycle("IterationHistory" + System.nanoTime()).getContainerReference();
			dialog.setReviseItem(LifeCycleHelper.service.getLifeCycleTemplate("Default", context));
			dialog.iterationMultiList_itemStateChanged(null);
			assertEquals("No note is available.", dialog.commentsTextArea.getText());
			assertTrue(dialog.viewButton.isEnabled());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
			dialog.dispose();
			frame.dispose();
		}
	}

	@Test
	public void listsTheIterationsOldestFirst() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		IterationHistoryDialog dialog = new IterationHistoryDialog(frame, false);
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			WTContainerRef context = InProcessServer.siteWithDefaultLifeCycle("IterationOrder" + System.nanoTime()).getContainerReference();
			InProcessServer.loadDefaultLifeCycle(context);
			InProcessServer.loadDefaultLifeCycle(context);
			LifeCycleTemplate latest = LifeCycleHelper.service.getLifeCycleTemplate("Default", context);
			PersistenceServerHelper.manager.update(VersionControlHelper.service.predecessorOf(VersionControlHelper.service.predecessorOf(latest)));
			dialog.setReviseItem(latest);
			String rows = "";
			for (int i = 0; i < dialog.iterationMultiList.getNumberOfRows(); i++)
				rows += dialog.iterationMultiList.getCellText(i, 0) + " ";
			assertEquals("1 2 3 ", rows);
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
			dialog.dispose();
			frame.dispose();
		}
	}
}
