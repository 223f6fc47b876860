package wt.clients.filevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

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

	@Test
	public void everyPanelOfTheDomainChangesAndDropsTheRuleInItsOwnRow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("Vaulting rules");
		PanelFv[] panel = new PanelFv[2];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setLayout(new GridLayout(1, 2));
				for (int i = 0; i < 2; i++) {
					panel[i] = new PanelFv(null, frame, null, 1, fv.LOCAL_FILEVAULT_RULE, new StatusBar(), "System", null);
					frame.add(panel[i]);
					RefreshService.getRefreshService().dispatchRefresh(entry(panel[i], "wt.part.WTPart", "Released", "vault1", 0));
					RefreshService.getRefreshService().dispatchRefresh(entry(panel[i], "wt.doc.WTDocument", "All", "vault1", 0));
				}
				frame.pack();
				frame.setVisible(true);
				panel[0].mlstFVs.setSelectedRow(1);
				RefreshService.getRefreshService().dispatchRefresh(entry(panel[0], "wt.doc.WTDocument", "All", "vault2", 1));
			});
			for (PanelFv p : panel) {
				assertEquals("WTPart", p.mlstFVs.getCellText(0, 1));
				assertEquals("vault1", p.mlstFVs.getCellText(0, 3));
				assertEquals("vault2", p.mlstFVs.getCellText(1, 3));
			}
			EventQueue.invokeAndWait(() -> RefreshService.getRefreshService().dispatchRefresh(entry(panel[0], "wt.doc.WTDocument", "All", "vault2", 3)));
			for (PanelFv p : panel) {
				assertEquals(1, p.mlstFVs.getNumberOfRows());
				assertEquals("WTPart", p.mlstFVs.getCellText(0, 1));
			}
		}
		finally {
			for (PanelFv p : panel)
				if (p != null)
					RefreshService.getRefreshService().removeRefreshListener(p);
			frame.dispose();
		}
	}

	private static FvListEntry entry(PanelFv parent, int action) {
		return entry(parent, "wt.doc.WTDocument", "Released", "vault1", action);
	}

	private static FvListEntry entry(PanelFv parent, String className, String state, String vault, int action) {
		FvListEntryInfo info = new FvListEntryInfo(className, state, vault);
		info.setParent(parent);
		info.setAction(action);
		return new FvRuleListEntry(info);
	}
}
