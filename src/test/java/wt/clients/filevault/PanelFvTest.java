package wt.clients.filevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import symantec.itools.awt.StatusBar;
import wt.clients.administrator.RefreshService;

public class PanelFvTest {

	@Test
	public void showsRulesAddedAndDeletedThroughRefresh() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("Vaulting rules");
		PanelFv[] panel = new PanelFv[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new PanelFv(null, frame, null, 1, fv.LOCAL_FILEVAULT_RULE, new StatusBar(), "System", null);
				frame.add(panel[0]);
				frame.pack();
				frame.setVisible(true);
			});
			assertTrue(panel[0].isShowing());
			assertEquals("Retrieve", panel[0].btnFvRetrieve.getText());
			assertFalse(panel[0].btnFvUpdate.isEnabled());
			EventQueue.invokeAndWait(() -> RefreshService.getRefreshService().dispatchRefresh(entry(panel[0], 0)));
			assertEquals(1, panel[0].mlstFVs.getNumberOfRows());
			assertEquals("WTDocument", panel[0].mlstFVs.getCellText(0, 1));
			assertEquals("vault1", panel[0].mlstFVs.getCellText(0, 3));
			assertTrue(panel[0].btnFvUpdate.isEnabled());
			EventQueue.invokeAndWait(() -> RefreshService.getRefreshService().dispatchRefresh(entry(panel[0], 3)));
			assertEquals(0, panel[0].mlstFVs.getNumberOfRows());
			assertFalse(panel[0].btnFvDelete.isEnabled());
		}
		finally {
			if (panel[0] != null)
				RefreshService.getRefreshService().removeRefreshListener(panel[0]);
			frame.dispose();
		}
	}

	@Test
	public void closedPanelNoLongerTakesRefreshes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("Vaulting rules");
		PanelFv[] panel = new PanelFv[1];
		try {
			EventQueue.invokeAndWait(() -> {
				panel[0] = new PanelFv(null, frame, null, 1, fv.LOCAL_FILEVAULT_RULE, new StatusBar(), "System", null);
				frame.add(panel[0]);
				frame.pack();
				frame.setVisible(true);
			});
			EventQueue.invokeAndWait(() -> {
				frame.dispose();
				RefreshService.getRefreshService().dispatchRefresh(entry(panel[0], 0));
			});
			assertEquals(0, panel[0].mlstFVs.getNumberOfRows());
		}
		finally {
			if (panel[0] != null)
				RefreshService.getRefreshService().removeRefreshListener(panel[0]);
			frame.dispose();
		}
	}

	private static FvListEntry entry(PanelFv parent, int action) {
		FvListEntryInfo info = new FvListEntryInfo("wt.doc.WTDocument", "Released", "vault1");
		info.setParent(parent);
		info.setAction(action);
		return new FvRuleListEntry(info);
	}
}
