package wt.ixb.tuner;

import java.io.File;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import wt.facade.ixb.IxbDocument;
import wt.util.WTException;

public class ExportActionTuner
{
	private final Templates template;
	private final String exportAction;

	public ExportActionTuner(File tuningCommandFile, String exportAction) throws WTException
	{
		this.exportAction = exportAction;
		if (tuningCommandFile != null && tuningCommandFile.exists())
		{
			StreamSource source = new StreamSource(tuningCommandFile);
			source.setSystemId(tuningCommandFile.getAbsolutePath());
			try
			{
				template = TransformerFactory.newInstance().newTemplates(source);
			}
			catch (TransformerConfigurationException e)
			{
				throw new WTException(e);
			}
		}
		else
		{
			template = null;
		}
	}

	public String getExportAction()
	{
		return exportAction;
	}

	public String getExportActionForObject(Object object, IxbDocument oXML) throws WTException
	{
		return ExportActionHelper.getExportActionForObject(object, template, oXML);
	}
}
