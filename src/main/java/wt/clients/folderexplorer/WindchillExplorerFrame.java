package wt.clients.folderexplorer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.clients.util.WTMultiList;
import wt.fc.QueryResult;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTException;

public class WindchillExplorerFrame extends Frame {

	private static final String RESOURCES = "wt.clients.folderexplorer.FolderExplorerRB";
	private static final Logger logger = LogR.getLogger(WindchillExplorerFrame.class.getName());

	private final Label folderLabel = new Label();
	private final WTMultiList contentsList = new WTMultiList();

	public WindchillExplorerFrame(Applet applet) {
		ResourceBundle resources = ResourceBundle.getBundle(RESOURCES,
				(applet == null ? WTContext.getContext() : WTContext.getContext(applet)).getLocale());
		setTitle(resources.getString("title"));
		setLayout(new BorderLayout());
		add(folderLabel, BorderLayout.NORTH);
		add(contentsList, BorderLayout.CENTER);
		try {
			contentsList.setHeadings(new String[] { resources.getString("name"), resources.getString("type") });
			contentsList.setColumnSizes(new String[] { "400", "200" });
		}
		catch (PropertyVetoException e) {
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
		setSize(620, 400);
	}

	public void setStartingFolder(CabinetBased start) {
		contentsList.clear();
		try {
			Folder folder = (start instanceof Folder) ? (Folder) start : FolderHelper.service.getFolder((FolderEntry) start);
			folderLabel.setText(FolderHelper.service.getFolderPath(folder));
			QueryResult contents = FolderHelper.service.findFolderContents(folder);
			for (int row = 0; contents.hasMoreElements(); row++) {
				CabinetBased member = (CabinetBased) contents.nextElement();
				contentsList.addTextCell(row, 0, member.getName());
				contentsList.addTextCell(row, 1, WindchillExplorerTaskLogic.getDisplayName(member.getClass().getName()));
				if (member.equals(start))
					contentsList.setSelectedRow(row);
			}
		}
		catch (WTException e) {
			logger.error("Contents of the folder of " + start.getIdentity() + " could not be read", e);
			folderLabel.setText(e.getLocalizedMessage());
		}
	}
}
