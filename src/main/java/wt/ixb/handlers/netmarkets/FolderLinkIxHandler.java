package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.folder.Folder;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;
import wt.workflow.notebook.FolderedBookmark;

public class FolderLinkIxHandler
{
	public static void exportFolderLink (FolderedBookmark link, IxbElement parent, Exporter exporter) throws WTException
	{
		IxbElement element = parent.addElement("folderLink");
		element.addValue("tag", link.getName());
		element.addValue("url", link.getUrl());
		Folder folder = link.getFolder();
		if (folder != null)
			element.addValue("location", folder.getFolderPath());
	}
}
