/*
 * Wraps a jar file in an IXBJarReader and serves its entries as input streams for a template
 * import request. The template is found by counting the XML names the reader lists: one name is
 * taken directly, while several are each parsed and the one whose root tag is a template tag is
 * chosen. The business XML is the first XML entry whose name starts with CONTENT. Callers close
 * each returned stream with closeRequestStream and the jar with releaseRequest.
 */
package wt.inf.template.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.template.ImportTemplateFromJarRequest;
import wt.inf.template.TmplProps;
import wt.inf.template.WTContainerTemplateException;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class IxbJarReaderBasedRequest implements ImportTemplateFromJarRequest, Serializable
{

	private static final String RESOURCE = "wt.inf.template.upload.uploadResource";
	private static final String CLASSNAME = IxbJarReaderBasedRequest.class.getName();

	private IXBJarReader reader;

	private File handle;

	public IxbJarReaderBasedRequest(File jar)
	{
		try
		{
			// The constructor declares no checked exceptions, so an IOException while opening the
			// jar is rethrown wrapped in WTRuntimeException.
			reader = new IXBJarReader(jar);
		}
		catch (IOException ex)
		{
			throw new WTRuntimeException(ex);
		}
		handle = jar;
	}


	public InputStream getTemplateStream() throws WTException
	{
		String[] xmlFileNames = reader.getNonContentFileNamesByExtension("xml");

		//Check number of templates

		if (xmlFileNames.length == 1) //Only template
		{
			return getStream(xmlFileNames[0]);
		}
		else if (xmlFileNames.length > 1) //Template + Business XML
		{
			//Need to figure out the template
			return computeTemplateStream(xmlFileNames);
		}
		else //no template exists
		{
			throw new WTContainerTemplateException(RESOURCE, uploadResource.NO_TEMPLATE_IN_JAR, null);
		}
	}

	public InputStream getBusinessXMLStream() throws WTException
	{
		// This uses the full XML name list, not the non-content list. The first name whose
		// upper-cased form starts with CONTENT wins, so "content.xml" matches. If none matches,
		// finalFileName stays null and a null stream is returned.
		String[] xmlFileNames = reader.getFileNamesByExtension("xml");

		String finalFileName = null;
		for (int i = 0; i < xmlFileNames.length; i++)
		{
			if (xmlFileNames[i].toUpperCase().startsWith("CONTENT"))
			{
				finalFileName = xmlFileNames[i];
				break;
			}
		}
		return getStream(finalFileName);
	}

	public InputStream getContentStream(String contentFileName) throws WTException
	{
		return getStream(contentFileName);
	}

	public InputStream getFragmentStream(String fragmentName) throws WTException
	{
		return getStream(fragmentName);
	}

	public void releaseRequest() throws WTException
	{
		try
		{
			reader.close();
		}
		catch (IOException ex)
		{
			throw new WTException(ex);
		}
	}

	public void closeRequestStream(InputStream is) throws WTException
	{
		try
		{
			is.close();
		}
		catch (IOException ex)
		{
			throw new WTException(ex);
		}
	}

	public File getFileHandle() throws WTException
	{
		return handle;
	}

	private InputStream computeTemplateStream(String[] xmlFileNames) throws WTException
	{
		try
		{


			String templateFileName = null;
			int counter = 0;
			for (int j = 0; j < xmlFileNames.length; j++)
			{
				// Every candidate is parsed in full, and its stream is closed in the finally block
				// even when parsing throws.
				InputStream is = reader.getStreamByName(xmlFileNames[j]);
				IxbDocument doc;
				try
				{
					doc = IxbHelper.newIxbDocument(is, true);
				}
				finally
				{
					is.close();
				}

				if (isTemplateTag(doc.getRootElement()))
				{
					templateFileName = xmlFileNames[j];
					counter++;
				}
			}

			// Zero matches is not an error here: templateFileName stays null and getStream returns
			// null. Two matching roots, such as ContainerTemplate and ProjectTemplate, throw.
			if (counter > 1)
			{
				throw new WTContainerTemplateException(RESOURCE, uploadResource.MORE_THAN_ONE_TEMPLATE_IN_JAR, null);
			}

			return getStream(templateFileName);
		}
		catch (IOException ex)
		{
			throw new WTException(ex);
		}
	}

	private boolean isTemplateTag(IxbElement elem) throws WTException
	{
		String tag = elem.getTag();
		if (TmplProps.VERBOSE)
		{
			System.out.println("Passed in tag name" + tag);
		}
		// Tags are compared exactly and case-sensitively.
		return tag.equals("ContainerTemplate") || tag.equals("ProjectTemplate") || tag.equals("ProductTemplate") || tag.equals("LibraryTemplate");
	}

	private InputStream getStream(String name) throws WTException
	{
		// A null name gives a null stream instead of an exception, which both lookups above depend
		// on.
		if (name == null)
		{
			return null;
		}
		try
		{
			return reader.getStreamByName(name);
		}
		catch (IOException ex)
		{
			throw new WTException(ex);
		}
	}


}
