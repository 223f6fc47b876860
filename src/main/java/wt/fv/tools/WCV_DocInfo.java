package wt.fv.tools;

import java.io.Serializable;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.Named;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Versioned;

/**
 * Serializable snapshot of the business object that holds a content item. Without a holder given,
 * the holder is found through the item's HolderToContent link; with none found the document is
 * missing and the id stays -1.
 */
public class WCV_DocInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String docClassname = "";
	private long docId = -1;
	private String docName = "";
	private String docNumber = "";
	private String docCadName = "";
	private boolean documentVersioned = false;
	private String docVersion = "";
	private boolean documentIterated = false;
	private String docIteration = "";
	private boolean docIsLatest = false;
	private String doc_userFullName = "";
	private String doc_userEmail = "";
	private boolean repl = false;

	public WCV_DocInfo(ContentHolder cHolder, ApplicationData appData, boolean isRepl) throws WTException
	{
		repl = isRepl;
		if(cHolder == null && appData != null && PersistenceHelper.isPersistent(appData))
		{
			QueryResult qr = PersistenceHelper.manager.navigate(appData, HolderToContent.CONTENT_HOLDER_ROLE, HolderToContent.class);
			if(qr.hasMoreElements())
				cHolder = (ContentHolder)qr.nextElement();
		}
		if(cHolder == null)
			return;

		docClassname = cHolder.getClass().getName();
		docId = PersistenceHelper.getObjectIdentifier(cHolder).getId();
		if(cHolder instanceof Named)
			docName = ((Named)cHolder).getName();
		if(cHolder instanceof WTDocument)
			docNumber = ((WTDocument)cHolder).getNumber();
		else if(cHolder instanceof WTPart)
			docNumber = ((WTPart)cHolder).getNumber();
		else if(cHolder instanceof EPMDocument)
		{
			docNumber = ((EPMDocument)cHolder).getNumber();
			docCadName = ((EPMDocument)cHolder).getCADName();
		}
		if(cHolder instanceof Versioned && ((Versioned)cHolder).getVersionIdentifier() != null)
		{
			documentVersioned = true;
			docVersion = ((Versioned)cHolder).getVersionIdentifier().getValue();
		}
		if(cHolder instanceof Iterated)
		{
			Iterated iterated = (Iterated)cHolder;
			if(iterated.getIterationIdentifier() != null)
			{
				documentIterated = true;
				docIteration = iterated.getIterationIdentifier().getValue();
				docIsLatest = iterated.isLatestIteration();
			}
			WTPrincipalReference modifier = iterated.getModifier();
			if(modifier != null && modifier.getPrincipal() instanceof WTUser)
			{
				WTUser user = (WTUser)modifier.getPrincipal();
				doc_userFullName = user.getFullName();
				doc_userEmail = user.getEMail();
			}
		}
	}

	public String getDocClassname()
	{
		return docClassname;
	}

	public long getDocId()
	{
		return docId;
	}

	public String getDocName()
	{
		return docName;
	}

	public String getDocNumber()
	{
		return docNumber;
	}

	public String getDocCadName()
	{
		return docCadName;
	}

	public boolean isDocumentVersioned()
	{
		return documentVersioned;
	}

	public String getDocVersion()
	{
		return docVersion;
	}

	public boolean isDocumentIterated()
	{
		return documentIterated;
	}

	public String getDocIteration()
	{
		return docIteration;
	}

	public boolean getDocIsLatest()
	{
		return docIsLatest;
	}

	public String getDoc_userFullName()
	{
		return doc_userFullName;
	}

	public String getDoc_userEmail()
	{
		return doc_userEmail;
	}

	public boolean isRepl()
	{
		return repl;
	}
}
