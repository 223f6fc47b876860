package wt.ixb.handlers.netmarkets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.util.WTException;

public class ImportHandler extends ApplicationImportHandlerTemplate implements NMHandler
{
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";

	private IXBJarReader jarReader;

	private Map<String, String> objectIdentifiers = new HashMap<String, String>();

	private String tmpId;

	public ImportHandler (IXBJarReader jarReader)
	{
		this.jarReader = jarReader;
	}

	public IXBJarReader getJarReader ()
	{
		return jarReader;
	}

	public InputStream getContentAsInputStream (String contentName) throws WTException
	{
		try
		{
			return jarReader.getStreamByName(contentName);
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
	}

	public String getObjectIdentifier (String localId) throws WTException
	{
		checkActive();
		return objectIdentifiers.get(localId);
	}

	public void setObjectIdentifier (String localId, String objectIdentifier) throws WTException
	{
		checkActive();
		objectIdentifiers.put(localId, objectIdentifier);
	}

	public void setTmpId (String localId) throws WTException
	{
		checkActive();
		tmpId = localId;
	}

	public void importObjectNotification (Object modifiedObject, boolean contentImport, IxbElement element) throws WTException
	{
		if (tmpId != null && modifiedObject instanceof Persistable && PersistenceHelper.isPersistent((Persistable) modifiedObject))
		{
			setObjectIdentifier(tmpId, PersistenceHelper.getObjectIdentifier((Persistable) modifiedObject).toString());
			tmpId = null;
		}
	}

	public void finalizeHandler () throws WTException
	{
		objectIdentifiers = null;
		tmpId = null;
		jarReader = null;
	}

	private void checkActive () throws WTException
	{
		if (objectIdentifiers == null)
			throw new WTException(_rb, NMIxResources.NMHANDLER_CANT_BE_STATIC, new Object[0]);
	}
}
