package wt.inf.template.upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.inf.template.UploadBusinessXMLRequest;
import wt.inf.template.WTContainerTemplateException;
import wt.util.WTException;

public class XMLFileUploadRequest implements UploadBusinessXMLRequest, Serializable {

	static final long serialVersionUID = 1;

	private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	private final File file;

	private transient List open;

	public XMLFileUploadRequest(File file)
	{
		this.file = file;
	}

	public String getEncoding() throws WTException
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String first = reader.readLine();
			Matcher m = ENCODING.matcher(first == null ? "" : first);
			return m.find() ? m.group(1) : "UTF-8";
		}
		catch (IOException e)
		{
			throw new WTContainerTemplateException(e);
		}
	}

	public InputStream getInputStream() throws WTException
	{
		try
		{
			InputStream in = new FileInputStream(file);
			streams().add(in);
			return in;
		}
		catch (IOException e)
		{
			throw new WTContainerTemplateException(e);
		}
	}

	public void closeRequestStream(InputStream is) throws WTException
	{
		try
		{
			streams().remove(is);
			is.close();
		}
		catch (IOException e)
		{
			throw new WTContainerTemplateException(e);
		}
	}

	public void releaseRequest() throws WTException
	{
		for (Iterator i = new ArrayList(streams()).iterator(); i.hasNext();)
		{
			closeRequestStream((InputStream) i.next());
		}
	}

	private List streams()
	{
		if (open == null)
		{
			open = new ArrayList();
		}
		return open;
	}
}
