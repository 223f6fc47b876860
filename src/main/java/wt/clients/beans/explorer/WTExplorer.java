package wt.clients.beans.explorer;

import java.awt.BorderLayout;
import java.awt.Panel;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

public class WTExplorer extends Panel {

	private static final Logger logger = LogR.getLogger(WTExplorer.class.getName());

	private final DefaultTreeModel model;
	private final JTree tree;

	public WTExplorer(Explorable root) {
		setLayout(new BorderLayout());
		model = new DefaultTreeModel(new ExplorerNode(root));
		tree = new JTree(model);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) {
				ExplorerNode node = (ExplorerNode) event.getPath().getLastPathComponent();
				if (!node.loaded) {
					loadContents(node);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public ExplorerNode getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (ExplorerNode) path.getLastPathComponent();
	}

	public void refreshNode(ExplorerNode node, Explorable obj) {
		node.setUserObject(obj);
		boolean expanded = tree.isExpanded(new TreePath(node.getPath()));
		node.removeAllChildren();
		node.loaded = false;
		if (expanded) {
			loadContents(node);
		}
		model.nodeStructureChanged(node);
	}

	private void loadContents(ExplorerNode node) {
		node.loaded = true;
		try {
			Explorable[] contents = node.getObj().getContents();
			for (int i = 0; i < contents.length; i++) {
				node.add(new ExplorerNode(contents[i]));
			}
		}
		catch (WTException e) {
			logger.error("Contents of " + node.getObj().getIdentity() + " could not be read", e);
		}
		model.nodeStructureChanged(node);
	}

	public static class ExplorerNode extends DefaultMutableTreeNode {

		private boolean loaded;

		ExplorerNode(Explorable obj) {
			super(obj, true);
		}

		public Explorable getObj() {
			return (Explorable) getUserObject();
		}

		public boolean isLeaf() {
			return loaded && getChildCount() == 0;
		}

		public String toString() {
			return getObj() == null ? "" : getObj().getIdentity();
		}
	}
}
