/*
 * Serves import content and records log messages for an import whose data comes from a jar-backed
 * read repository. Each constructor resolves the user locale, reads the client log level and may
 * open a log file that is written as the import runs; the path constructor also opens the
 * repository, while the other takes one ready-made. getContentAsInputStream returns repository
 * entries as they are, except that with upgrades enabled tagged XML entries are parsed, passed
 * through a vetoable pre-import event and re-serialized into memory. Messages that pass the level
 * filter go to listeners, then to the client or the result object, and then to the log file.
 * cleanUpAfterImport writes the outcome line and closes that file.
 */
package wt.ixb.publicforapps;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import wt.events.KeyedEvent;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.ixevents.IXPreDocumentImportEvent;
import wt.ixb.ixevents.IXPreJarLoadEvent;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class ApplicationImportHandlerForJar extends ApplicationImportHandlerTemplate implements ApplicationImportHandlerForRepository
{
	/**
	 * Receives the messages when there is no GUI and save-to-result-vector applies;
	 * getImportResult returns it.
	 */
	IXBExpImpStatus importResult;
	IxbReadRepository jarRepository;
	
	/**
	 * The file and writer are set only when import.log.logonthefly is true and stay null
	 * otherwise; both are nulled again once the writer is closed.
	 */
	File fLogFile = null;
	BufferedWriter bwLog = null;
	/**
	 * Captured at construction and passed with each progress message, so messages use the
	 * constructing call's context and not one looked up at log time.
	 */
	MethodContext cntx = null;
	
	
	/**
	 * Read once when the class loads, defaulting to false; a failure throws
	 * ExceptionInInitializerError, which leaves the class unusable.
	 */
	private static boolean bUpgradeEnabled;
    private static final String UPGRADE_ENABLED = "com.ptc.windchill.ixupgrade.upgradeEnabled";
    private static final String CLASSNAME = ApplicationImportHandlerForJar.class.getName();

    static
    {
    	try
        {
        	bUpgradeEnabled = WTProperties.getLocalProperties().getProperty(UPGRADE_ENABLED, false);
        }
        catch(Throwable t)
        {
              System.err.println(CLASSNAME + ": Error in initializing ApplicationImportHandlerForJar");
              t.printStackTrace(System.err);
              throw new ExceptionInInitializerError(t);
        }
    }

	ApplicationImportHandlerForJar(IXBExpImpStatus importResult,
			String jarPath, Locale locale)
			throws WTException 
	{
		cntx = MethodContext.getContext();
		this.importResult = importResult;

		Locale lLocale = locale;
		// With no locale given, the one stored in the session under "wt.ixb.locale-" plus the
		// session id is used.
		if(lLocale == null)
		{
			SessionContext sc = SessionContext.getContext();
			lLocale = (Locale)sc.get("wt.ixb.locale-" + ((SessionContext)sc).getSessionId());
		}

		// Defaults to 200; storeLogMessage drops lower levels, so at 200 a level-100 message is
		// skipped while 200 and 300 pass.
		userLogLevel = IxbHndHelper.getIxbProperty("client.log.level", 200);
		this.setUserLocale(lLocale);
		
		try
		{
			// A failure to open the log file is logged and swallowed, and the import goes on
			// without a file log.
			if(IxbHndHelper.getIxbProperty("import.log.logonthefly", false))
			{
				fLogFile = retriveService().getUniqueLogFileName();
				bwLog = new BufferedWriter(new FileWriter(fLogFile)); 
			}
		}
		catch(Exception e)
		{
			LogHelper.devExc(e, "ImportHandler");
		}

		try
		{
			// The pre-jar-load event is dispatched before the repository is opened, so listeners
			// see the jar path first.
			if (bUpgradeEnabled)
			{
				jarPreUpgrade(jarPath);
			}

			jarRepository = (IxbReadRepository) IxbHndHelper.getIxbJarRepositoryReaderInstance(jarPath);
		}
		catch(IOException ioe)
		{
			// Each failure path closes the log file opened above before rethrowing, so no writer
			// is left open; an IOException is wrapped in WTException.
			closeLogQuietly();
			throw new WTException(ioe);
		}
		catch(WTException wte)
		{
			closeLogQuietly();
			throw wte;
		}
		catch(RuntimeException re)
		{
			closeLogQuietly();
			throw re;
		}
	}

	/**
	 * Can be called repeatedly, because the writer is nulled after the first close.
	 */
	private void closeLogQuietly()
	{
		if (bwLog != null)
		{
			try
			{
				bwLog.close();
			}
			catch(IOException ignore)
			{
				// the failure that closes the log is the one rethrown
			}
			bwLog = null;
			fLogFile = null;
		}
	}

	/**
	 * Does the same setup but dispatches no pre-jar event; the given repository is used as is, and
	 * if it is null, getContentAsInputStream returns null.
	 */
	ApplicationImportHandlerForJar(IXBExpImpStatus importResult,
			IxbReadRepository jarRepository, Locale locale)
			throws WTException
	{
		cntx = MethodContext.getContext();
		this.importResult = importResult;

		Locale lLocale = locale;
		if(lLocale == null)
		{
			SessionContext sc = SessionContext.getContext();
			lLocale = (Locale)sc.get("wt.ixb.locale-" + ((SessionContext)sc).getSessionId());
		}

		this.setUserLocale(lLocale);
		userLogLevel = IxbHndHelper.getIxbProperty("client.log.level", 200);

		try
		{
			if(IxbHndHelper.getIxbProperty("import.log.logonthefly", false))
			{
				fLogFile = retriveService().getUniqueLogFileName();
				bwLog = new BufferedWriter(new FileWriter(fLogFile));
			}
		}
		catch(Exception e)
		{
			LogHelper.devExc(e, "ImportHandler");
		}

		this.jarRepository = jarRepository;
	}

	@Override
	public InputStream getContentAsInputStream(String contentId)
			throws WTException {

		if(jarRepository != null)
		{
			try
			{
				InputStream jarIS = null;

				// The match is case-sensitive and needs no dot, so "TAG-a.xml" and "TAG-axml"
				// match but "TAG-a.XML" does not.
				if (contentId.startsWith("TAG-") && contentId.endsWith("xml"))
				{
					if(bUpgradeEnabled)
					{
						// Upgrade the tagged XML document before handing it to the importer
						IxbDomDocument doc = getUpgradedDocumentFromStream(jarRepository.getStreamByName(contentId));
						Document dom = doc.getDom();
						// The whole upgraded document is held in memory before it is handed back
						// as a stream.
						ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
						writeDocumentToStream(dom, byteOs);
						jarIS = new ByteArrayInputStream(byteOs.toByteArray());  
					}
					else
					{
						jarIS = jarRepository.getStreamByName(contentId);
					}
				}
				else
				{
					jarIS = jarRepository.getStreamByName(contentId);
				}

				return jarIS;
			}
			catch(IOException ioe)
			{
				LogHelper.devExc(ioe, "getContentAsInputStream" + " contentId=<" + contentId + ">");
			}
		}

		// Reached when there is no repository or a read failed (the failure is logged), so callers
		// must handle null.
		return null;
	}

	@Override
	public void storeLogMessage(String bundleName, String messageKey,
			Object[] messageArguments) throws WTException {

		// Messages without a level are logged at 200.
		this.storeLogMessage(bundleName, messageKey, messageArguments, 200);
	}

	@Override
	public synchronized void storeLogMessage(String bundleName, String messageKey,
			Object[] messageArguments, int level) throws WTException 
	{
		try
		{
			// Logged only when the level is at or above userLogLevel.
			if(userLogLevel <= level)
			{
				storeLogMessage((new WTMessage(bundleName, messageKey, messageArguments)).getLocalizedMessage(getUserLoclae()));
			}
		}
		catch(Exception e)
		{
			// Failures here are logged, not thrown, whereas the string overload wraps them in
			// WTException.
			LogHelper.devExc(e, "storeLogMessage" + " messageKey=<" + messageKey + ">");
		}
	}

	@Override
	public void storeLogMessage(String message) throws WTException 
	{
		try
		{
			// Listeners get the raw message, without the thread prefix added below.
			Iterator<IXLogMessageListener> it = getLogListeners().iterator();
			while(it.hasNext())
			{
				( (IXLogMessageListener)it.next() ).addMessage(message);
			}

			String out = message;

			// With multithreaded import, the message gains a prefix such as "Thread 42 | text".
			if(isMultithreadedImportApplicable())
				out = "Thread " + Thread.currentThread().getId() + " | " + message;

			// The GUI takes precedence, and the result object receives the message only when there
			// is no GUI.
			if(isIxbWithGUI())
				retriveService().sendProgressMessageToClient(out, false, cntx);
			else if(isSaveMsgToResultVector())
				importResult.addMessage(out);
			

			PP("storeLogMessage: USER LOG: <" + out + ">");

			if (bwLog != null)
			{
				bwLog.write(out);
				bwLog.newLine();
				// Flushing after each line keeps the file current if the import stops part way.
				bwLog.flush();
			}
		}
		catch(Exception e)
		{
			throw new WTException(e);
		}
	}

	@Override
	public void cleanUpAfterImport(boolean success) throws WTException {
		try
		{
			// Does nothing when no log file was opened.
			if(bwLog != null)
			{
				if(success)
					bwLog.write("IMPORT RESULT : COMPLETED");
				else
					bwLog.write("IMPORT RESULT : FAILED");

				bwLog.flush();
				bwLog.close();
				bwLog = null;
				fLogFile = null;
			}
		}
		catch(IOException ioe)
		{
			throw new WTException(ioe);
		}		
	}

	private boolean jarPreUpgrade(String jarPath) throws WTException 
	{
		try
		{
			// A veto raised while setting the jar path is wrapped in WTException; the method
			// returns true whenever it does not throw.
			IXPreJarLoadEvent jarArgs = new IXPreJarLoadEvent(null);
			jarArgs.setJarfile(jarPath);

			dispatchEvent(jarArgs);
		}
		catch (WTPropertyVetoException wtpve)
		{
			throw new WTException(wtpve);
		}

		return true;

	}

	private void dispatchEvent(KeyedEvent event) throws WTException
	{
		// Dispatched as vetoable under the event's own key, so a listener veto surfaces to the
		// caller as a WTException.
		retriveService().getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	public IxbDomDocument getUpgradedDocumentFromStream (InputStream documentStream) throws WTException    
	{

		IxbDomDocument doc = (IxbDomDocument)IxbHelper.newIxbDocument(documentStream, false);
		IXPreDocumentImportEvent docArgs = new IXPreDocumentImportEvent(null);
		try
		{
			docArgs.setIxbdomdocument(doc);
		}
		catch (WTPropertyVetoException wptve)
		{
			throw new WTException(wptve);
		}

		dispatchEvent(docArgs);
		// Returns the document held by the event after dispatch, so a document that a listener put
		// in its place is the one used.
		return docArgs.getIxbdomdocument();
	}	

	public void writeDocumentToStream(Document document, OutputStream stream) throws WTException
	{
		try
		{
			DOMSource dsc = new DOMSource(document);
			StreamResult res = new StreamResult(stream);
			// A new transformer is built on each call.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The DOCTYPE system id is only set when the document has a DOCTYPE.
			if (document.getDoctype() != null)
				transformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
			transformer.transform(dsc, res);
		}
		// Transformation failures are rethrown so partial output is never returned
		catch (TransformerConfigurationException tce) 
		{
			throw new WTException(tce);
		}
		catch (TransformerException te) 
		{
			throw new WTException(te);
		}
	}
	
	@Override
	public IxbReadRepository getJarRepository() {

		return jarRepository;
	}
	@Override
	public long getSize(String contentId) throws WTException {
		// Ignores contentId and returns the size of the whole repository.
		return jarRepository.getRepositorySize();
	}
	@Override
	public IXBExpImpStatus getImportResult() {
		return importResult;
	}

	private static void PP(String log)
	{
		// Each line is prefixed with the class name.
		LogHelper.devLog("ApplicationImportHandlerForJar: " + log);
	}
}
