package wt.clients.doc;

import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

import wt.clients.util.http.HTTPUploadDownload;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.URLData;
import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.httpgw.GatewayURL;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class SecondaryContentLoader {

	private static final String RESOURCES = "wt.clients.doc.DocRB";

	public static HashMap saveContents(WTDocument doc, String secondaryContent)
			throws WTException, WTPropertyVetoException, PropertyVetoException, MalformedURLException {
		StringBuilder err = new StringBuilder();
		if (secondaryContent != null && doc != null) {
			String oid = PersistenceHelper.getObjectIdentifier(doc).getStringValue();
			for (String line : secondaryContent.split("[\r\n]+")) {
				String entry = line.trim();
				if (entry.length() == 0) {
					continue;
				}
				if (entry.matches("[A-Za-z][A-Za-z0-9+.-]+://.*")) {
					doc = addURL(doc, new URL(entry).toString());
				} else if (new File(entry).isFile()) {
					if (!upload(oid, entry)) {
						err.append(' ').append(WTMessage.getLocalizedMessage(RESOURCES, "53", new Object[] { entry }));
					}
				} else {
					err.append(' ').append(WTMessage.getLocalizedMessage(RESOURCES, "52", new Object[] { entry }));
				}
			}
			doc = DocumentTaskLogic.refreshDocument(doc);
		}
		HashMap result = new HashMap();
		result.put("doc", doc);
		result.put("err", err.toString());
		return result;
	}

	private static boolean upload(String oid, String path) throws WTException {
		HTTPUploadDownload upload = new HTTPUploadDownload();
		try {
			upload.setUploadURL(GatewayURL.buildAuthenticatedURL("wt.content.ContentHttp", "saveContent", oid).toString());
		} catch (MalformedURLException e) {
			throw new WTException(e);
		}
		upload.addPostParameter("oid", oid);
		upload.setName("secondary", 0);
		upload.addPostParameter("roleName", ContentRoleType.SECONDARY.toString(), 0);
		upload.setPath(path, 0);
		upload.performUpload(false);
		return upload.getOperationStatus() == HTTPUploadDownload.OPERATION_COMPLETE;
	}

	private static WTDocument addURL(WTDocument doc, String url) throws WTException {
		try {
			return (WTDocument) RemoteMethodServer.getDefault().invoke("addURL", Server.class.getName(), null,
					new Class[] { WTDocument.class, String.class }, new Object[] { doc, url });
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw (t instanceof WTException) ? (WTException) t : new WTException(t);
		} catch (RemoteException e) {
			throw new WTException(e);
		}
	}

	public static class Server implements RemoteAccess {

		public static WTDocument addURL(WTDocument doc, String url) throws WTException, PropertyVetoException {
			URLData data = URLData.newURLData(doc);
			data.setUrlLocation(url);
			data.setDisplayName(url);
			ContentServerHelper.service.updateContent(doc, data);
			return (WTDocument) PersistenceHelper.manager.refresh(doc);
		}
	}
}
