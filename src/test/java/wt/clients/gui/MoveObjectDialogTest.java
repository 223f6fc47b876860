package wt.clients.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.workflow.definer.WfProcessTemplate;

public class MoveObjectDialogTest {

	@Test
	public void listsNoTargetContainersForATemplateOutsideAnyContainer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		MoveObjectDialog[] dialog = new MoveObjectDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setVisible(true);
				dialog[0] = new MoveObjectDialog(frame, false);
				dialog[0].setParentFrame(frame);
				try {
					WfProcessTemplate template = new WfProcessTemplate();
					template.setName("Review");
					dialog[0].setSelectedObject(template);
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
				dialog[0].addMoveObjectPanel();
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Move Review", dialog[0].getTitle());
			MoveObjectPanel panel = dialog[0].getMoveObjectPanel();
			assertEquals("Context:", panel.contextLabel.getText());
			assertEquals(0, panel.moveContext.getItemCount());
			assertTrue(MoveObjectDialog.getContainerReferences(null).isEmpty());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
