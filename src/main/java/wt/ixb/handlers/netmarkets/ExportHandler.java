package wt.ixb.handlers.netmarkets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.ApplicationExportHandlerForJar;
import wt.util.WTException;

public class ExportHandler extends ApplicationExportHandlerForJar
{
	private final List exportList = new ArrayList();

	private boolean doAllPlanElements = true;

	private boolean doProjectActivities = true;

	private boolean doMilestones = true;

	private int contentCount = 0;

	public ExportHandler (File jarFile) throws WTException
	{
		super(jarFile, jarFile.getAbsoluteFile().getParentFile());
	}

	public String storeDocument (IxbElement docElem, String encoding) throws WTException
	{
		String entryName = super.storeDocument(docElem, encoding);
		if (entryName != null)
			exportList.add(entryName);
		return entryName;
	}

	public String storeDocumentAsContent (IxbDocument document) throws WTException
	{
		String entryName = CONTENTS_DIR_NAME + "/" + document.getRootElement().getTag() + "-" + (contentCount++) + ".xml";
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			document.store(out, null);
			getJarWriter().addEntry(out.toByteArray(), entryName);
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
		return entryName;
	}

	public List getExportList ()
	{
		return exportList;
	}

	public void finalizeJar () throws WTException
	{
		finalizeAdditionalInfo();
		try
		{
			getJarWriter().finalizeJar();
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
	}

	public void setDoAllPlanElements (boolean doAllPlanElements)
	{
		this.doAllPlanElements = doAllPlanElements;
	}

	public void setDoProjectActivities (boolean doProjectActivities)
	{
		this.doProjectActivities = doProjectActivities;
	}

	public void setDoMilestones (boolean doMilestones)
	{
		this.doMilestones = doMilestones;
	}
}
