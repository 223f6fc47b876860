/*
 * A command-line content verification tool whose static main builds one instance, checks the
 * caller's rights and parses arguments into that instance's fields. checkAdminUser and
 * processArguments call _server_checkAdminUser and _server_setDebug on the method server through
 * LightweightServiceHelper. Settings come from a properties file first and command-line flags
 * second, and the mail and output settings are copied into the shared WCV_Argument singleton. The
 * flags then pick exactly one mode in a fixed priority order, and that mode is handed to a WCV_*
 * helper. Only the default folder check writes an XML report and sends mail. Static helpers build
 * WCV_Info records, OR together their status flags, and write corrected file sizes to the
 * ApplicationData table in one JDBC transaction.
 */
package wt.fv.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.FvFolder;
import wt.fv.FvHelper;
import wt.fv.FvVault;
import wt.fv.Vault;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.mail.EMailMessage;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.verification.CallContext;

//*****************
//CLASS DEFINITION
//*****************

/**
 * Utility used to find inconsistent or corrupt content.
 */

public class WContentVerify implements RemoteAccess, Serializable
{
	private static final long serialVersionUID = 1L;
	static final boolean SERVER = RemoteMethodServer.ServerFlag; //Only when executed in server jvm, contains true.   
	private static final String CLASSNAME = WContentVerify.class.getName();
	public static final String XML_INDENT = "   ";
	/**
	 * Appended to xslFilePath to give the stylesheet that main passes to sendSummaryEmail when
	 * group mail is enabled.
	 */
	private static final String XSL_FILE_FOR_SUMMARY_TEXT_OP = "textOutput.xsl";
	/**
	 * Looked for under the codebase directory when no -propertyFile argument is given. If it is
	 * absent, built-in defaults are used instead.
	 */
	private static final String DEFAULT_PROP_FILE = "WContentVerify.properties";
	public static final String UTILITY_VERSION = "X12_01";

	/**
	 * Static and shared with the report converter and WCV_Argument. processPropertyFile sets it
	 * from OUTPUT_STORAGE_PATH or the wt.logs.dir property, and processArguments falls back to
	 * wt.logs.dir again if it is still null.
	 */
	protected static File 	outputStorageDirectory = null;
	
	/**
	 * Set from EMAIL_GROUP.enabled and forced on by -email=EMAIL_GROUP. Because the property file
	 * is read before processArg runs, the flag can turn this on but never off.
	 */
	private boolean isEmailGroupEnabled = false;
	private String emailGroupListStr = null;
	/**
	 * Comma-split form of emailGroupListStr. It defaults to a single entry of Administrator when
	 * the property is blank, so it is non-null once processPropertyFile has run.
	 */
	private List<String> emailGroupList = null;
	
	protected static String xslFilePath = null;

	
	private String propFilePath = null;
	
	
	
	private boolean isDirectEmailEnabled = false;
	
	private String directMail_subject = null;
	private String directMail_body = null;
	private String directMail_replyTo = null;
	private String directMail_format = null;
	/**
	 * Stays -1 until processPropertyFile replaces it with a value of 1 or more (default 2000).
	 * main sends direct mails only when the count of affected documents is at or below this value.
	 */
	private int directMail_limit = -1; 

	
	/**
	 * Stays true unless a scope or item argument (-vaults, -folders, -replicavaults,
	 * -replicafolders, -identity, -streamId, -vaultFileName, -checkReplicationHistory) clears it.
	 * While it is true, processArguments fills the folder vectors from every site.
	 */
	private boolean checkWholeSystem = true;
	
	/**
	 * Set by -checkPendingTransfers. Note that it does not clear checkWholeSystem.
	 */
	private boolean checkUptodate = false;

	/**
	 * Mode flags set by processArg. main tests them in an if/else chain, so when several are given
	 * only the first in that chain runs: content item, business object, pending transfers,
	 * replication history, replication rules, predictive rules.
	 */
	protected boolean checkContentItem = false;
	protected boolean checkBusinessObject = false;
	protected boolean checkReplicationHistory = false;
	protected boolean listReplRules = false;
	protected boolean listPredictiveRules = false;
	protected boolean listRulesForBusinessObject = false;

	/**
	 * Raw values of -identity, -streamId and -vaultFileName, passed unchanged to
	 * WCV_CheckContentItem. Each stays null when its argument is absent.
	 */
	protected String contentItemIdToCheck = null;
	protected String contentStreamIdToCheck = null;
	protected String contentVaultFileNameToCheck = null;



	//Populated from command line arguments
	private Vector<FvFolder> fvfolders_vector = new Vector<FvFolder>();
	/**
	 * The folder vectors are filled either from explicit -folders/-vaults style arguments or, when
	 * checkWholeSystem is true, from every site. They are the input to WCV_BasicMasterFolderCheck.
	 */
	private Vector<ReplicaFolder> replica_folders_vector = new Vector<ReplicaFolder>();

	/**
	 * Filled only by -vaults and -replicavaults; whole-system mode leaves them empty. The
	 * pending-transfer, replication-history and rule-listing modes read these vectors instead of
	 * the folder vectors.
	 */
	private Vector<FvVault> fv_vault_vector = new Vector<FvVault>();
	private Vector<ReplicaVault> replica_vault_vector = new Vector<ReplicaVault>();

	//used to indentify argument passed to allow reporting to only those passed command line args
   private String reportArgVaults = null;
   /**
    * Each of these holds the unparsed comma list given on the command line, or null. They are
    * passed to the report code so output can be limited to what the user asked for. processArg
    * rejects a vault list together with a folder list of the same kind.
    */
   private String reportArgFolders = null;
   private String reportArgReplicaVaults = null;
   private String reportArgReplicaFolders = null;



   
	/**
	 * Local properties loaded once in the static initializer. Later wt.home and wt.logs.dir
	 * lookups depend on it being non-null.
	 */
	private static WTProperties wtp = null;

   /**
    * The defaults hold until the property file or flags change them. batchSize is parsed from
    * -batchSize without range checks and handed to doBasicChecks. fixIncorrectSize is not read
    * anywhere in this class.
    */
   private boolean onlyReportLatest = false;
   private boolean fileExistOnly = false;
   private boolean checkFilesCorrupt = false;
   private boolean fixIncorrectSize = true;
   private boolean verboseCheckUptodate = false;
   private int batchSize = 9999;
   /**
    * Static level set by -debug. It is also pushed to the server JVM through _server_setDebug, so
    * both sides see the same value.
    */
   public static int DEBUG = 0;
	/**
	 * The single instance created by main. The static flow reaches instance fields through it.
	 */
	public static WContentVerify wcv = null;
	private static WCV_PerFolderStats replicaStats = null;
	/**
	 * Shared argument holder. processArguments copies the mail, output and filter settings into it
	 * after all arguments are read, so anything reading it earlier sees unset values.
	 */
	private static WCV_Argument cmdLineArgs = WCV_Argument.getInstance();
	private static Logger logger = LogR.getLogger("wt.fv.tools");

   static {
	   // Runs when the class loads. Any failure, including a blank wt.home, becomes an
	   // ExceptionInInitializerError, and the class cannot be used in that JVM.
	   try {
			wtp = WTProperties.getLocalProperties();
			String wtHome = wtp.getProperty("wt.home", "");
			if(wtHome.equals("")) {
				throw new Exception("Cannot determine Windchill installation location");
			}

			// Built with a trailing separator so a bare file name such as
			// XSL_FILE_FOR_SUMMARY_TEXT_OP can be appended directly. Example: a wt.home of
			// /opt/app gives /opt/app/codebase/wt/fv/tools/.
			xslFilePath = wtHome + File.separator + "codebase" + File.separator + "wt" +
			                    File.separator + "fv" + File.separator + "tools" + File.separator;

			WCV_Argument.setXslFilePath(xslFilePath);
	   }
	   catch(Throwable t) {
			logger.error("Error initializing " + CLASSNAME);
			throw new ExceptionInInitializerError(t);
		}
	}

	
	
	/**
	 * Invoked remotely by processArguments with the client's DEBUG value. Unboxing throws
	 * NullPointerException if debug is null.
	 */
	public static void _server_setDebug(Integer debug) {

		DEBUG = debug.intValue();
	}


/**
 * Used for email notification
 * 
 */
public static void _server_sendMessage(ArrayList rList, WTUser originator, String subject, String body, String format) throws WTException {
	
	// Runs before anything is built, so a caller without admin rights on a trusted host gets a
	// WTException and no mail is created.
	_server_checkAdminUser();
	
	WTUser receiver = null;
	EMailMessage message=null;
	String bodyFormat = null;

	// Maps the format name to a MIME type. Null or "text" gives text/plain, "html" gives
	// text/html, and any other value also falls back to text/plain.
	if(format != null && !format.equals("text")) {
		if(format.equals("html"))
			bodyFormat = "text/html";
		else
			bodyFormat = "text/plain";
	}
	else {
		bodyFormat = "text/plain";
	}

	try {
		message = EMailMessage.newEMailMessage();	
		// A null originator is replaced by the current session principal, which is cast to WTUser.
		if(originator == null) //Originator is not specified
			originator = (WTUser)SessionHelper.manager.getPrincipal();

		message.setOriginator(originator);
		
		// Null subject and body become empty strings, so the message always has a subject and
		// exactly one part.
		if(subject == null)
			message.setSubject("");
		else
			message.setSubject(subject);
		
		if(body == null)
			message.addPart("", bodyFormat);
		else
			message.addPart(body, bodyFormat);	
		
		
		// Every element of rList must be a WTUser, or the cast throws ClassCastException. That
		// exception is not caught by the WTException handler below.
		for(int i=0; i<rList.size(); i++){
			receiver = (WTUser)rList.get(i);
			message.addRecipient(receiver);

		}
		
		message.send(true);
	}
	catch (WTException ex) {
	   // A send failure is logged and swallowed, so callers cannot tell from this method whether
	   // mail went out. Admin-check failures above the try still propagate.
	   logger.error("Exception sending mail", ex);
	}
}

	/**
	 * Labels a per-folder statistics record with the folder's site name, vault name and folder
	 * name, in that order.
	 */
	protected static WCV_PerFolderStats createWCV_PerFolderStats(FileFolder folder) {
		
		String sitename = folder.getVault().getSite().getName();
		String vaultname = folder.getVault().getName();
		WCV_PerFolderStats folderStats = new WCV_PerFolderStats(sitename, vaultname, folder.getName());
		return folderStats;
	}

	/**
	 * Formats an epoch-millisecond time with the given SimpleDateFormat pattern. A new formatter
	 * is made on every call.
	 */
	String getTime(String dateFormatStr, long timeToUse) {

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
		return sdf.format(new Date(timeToUse));
	}
   
   
	/**
	 * Entry point: check the admin, parse arguments, run one mode, then exit. The JVM always exits
	 * with status 0 when control reaches the end, including after a handled WTException.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static void main(String[] args)
   {
		long startTime = System.currentTimeMillis();
		wcv = new WContentVerify();
		WCV_Info2XMLConverter converter = null;

		

		try {

			// Must come first. It sends -user/-password to the method server and runs the remote
			// admin check before any argument changes state or touches the database.
			checkAdminUser(args);

			// Reads the property file and flags, may exit early for -usage or the listing flags,
			// and fills the vectors and mode flags that the chain below tests.
			wcv.processArguments(args);

			NotificationMailSender mailSender = null;

			WCV_ReportSummary summary = new WCV_ReportSummary();

			// Only the first true flag in this chain runs. For example, -checkContentItem together
			// with -checkPendingTransfers runs only the content-item check.
			if(wcv.checkContentItem) {
				WCV_CheckContentItem contentCheck = new WCV_CheckContentItem();
				contentCheck.doContentItemCheck(wcv.contentItemIdToCheck, wcv.contentStreamIdToCheck, wcv.contentVaultFileNameToCheck);
			}
			else if(wcv.checkBusinessObject) {
				 WCV_CheckContentHolder.doCheckContentHolder(wcv.listRulesForBusinessObject); 
			}
			else if(wcv.checkUptodate) {
				WCV_CheckUptodate.doCheckUptodate(wcv.fv_vault_vector, wcv.replica_vault_vector, summary, wcv.reportArgVaults, wcv.reportArgReplicaVaults, wcv.verboseCheckUptodate);  
			}
			else if(wcv.checkReplicationHistory) {
				WCV_CheckReplHistory.doCheckReplHistory(wcv.replica_vault_vector, wcv.reportArgReplicaVaults);
			}
			else if(wcv.listReplRules) {
				WCV_ListReplRules.doListReplRules(wcv.replica_vault_vector);
			}
			else if(wcv.listPredictiveRules) {
				WCV_ListPredictiveRules.doListPredictiveRules(wcv.replica_vault_vector);
			}
			else { //Do Regular stuff
				
				if(logger.isInfoEnabled()) {
					logger.info("Check whole system: " + new Boolean(wcv.checkWholeSystem).booleanValue());
					logger.info("Direct email enabled: " + new Boolean(wcv.isDirectEmailEnabled).booleanValue());
					logger.info("Admin email enabled: " + new Boolean(wcv.isEmailGroupEnabled).booleanValue());
				}

				// Default mode. It fills summary with the results for the collected folders; the
				// report and mails below are built only from that summary.
				WCV_BasicMasterFolderCheck.doBasicChecks(wcv.fvfolders_vector, wcv.replica_folders_vector, wcv.onlyReportLatest, wcv.fileExistOnly, wcv.checkFilesCorrupt, summary, wcv.batchSize);
				
				//Now process the summary info depending on arguments passed
				
				//convert info generated to XML first
				converter = new WCV_Info2XMLConverter();
				// The converter is initialized with a file prefix and the output directory, then
				// written, then finalized explicitly. The catch block repeats the finalize call
				// when an exception stops this sequence.
				converter.init("ContentCheck_", outputStorageDirectory);
				converter.createXML(summary, wcv.reportArgVaults, wcv.reportArgFolders, wcv.reportArgReplicaVaults, wcv.reportArgReplicaFolders, wcv.fileExistOnly, wcv.onlyReportLatest, wcv.checkFilesCorrupt);
				converter.finalize();
				
				// Created even when direct mail is off, because the group-mail step below uses the
				// same sender.
				mailSender = new NotificationMailSender(wcv.directMail_replyTo);
				if(wcv.isDirectEmailEnabled) {
					int totalAffectedDocs = summary.getTotalAffectedDocs(); 
					// Example: with the default limit of 2000, a run that affects 2500 documents
					// sends no per-user mails. The group summary is still sent if enabled.
					if(totalAffectedDocs <= wcv.directMail_limit) {
						Map userBasedInfos = summary.getUserBasedInfos();
						Iterator iter = userBasedInfos.keySet().iterator();
						while(iter.hasNext()) {
							WTUser user = (WTUser)iter.next();
							List userInfos = (List)userBasedInfos.get(user);
							// Skips a null user key and users with a null or empty info list, so
							// each recipient gets exactly one mail that lists their items.
							if(user != null && userInfos != null && !userInfos.isEmpty())
								mailSender.sendDirectEmail(user, userInfos, wcv.directMail_format);
						}
					}
				}
					
				// Sent whenever group mail is enabled, regardless of the direct-mail limit.
				if(wcv.isEmailGroupEnabled) {
					mailSender.sendSummaryEmail(summary, xslFilePath + XSL_FILE_FOR_SUMMARY_TEXT_OP, false);
				}
			}

		}//End try
		catch (WTException ex) {
			// Only WTException is handled here. The message is logged at error level and the stack
			// trace only at debug level.
			logger.error(ex.getLocalizedMessage());
			logger.debug("", ex);
			
			// Null when the failure happened before the default mode created the converter, or
			// when another mode was running.
			if(converter != null)
				converter.finalize();
		}

		if (logger.isDebugEnabled()) {
			long totalTime = System.currentTimeMillis() - startTime;
			logger.debug("Total time taken = " + String.valueOf(totalTime));
		}

		// Ends the JVM explicitly, which also stops any non-daemon threads started by the remote
		// client.
		System.exit(0);

   }


	/**
	 * Sets credentials on the default remote server before the first remote call. Only an empty
	 * user name is skipped; a "-password=" with no value still sets an empty password. A repeated
	 * argument is applied each time, so the last one wins.
	 */
	protected static void checkAdminUser(String[] args) throws WTException {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-user=")) {
				String username = args[i].substring(args[i].indexOf("=") + 1);
				if(username != null && !username.equals("")) {
					RemoteMethodServer.getDefault().setUserName(username);
				}
			}

			if (args[i].startsWith("-password=")) {
				String password = args[i].substring(args[i].indexOf("=") + 1);
				if(password != null) {
					RemoteMethodServer.getDefault().setPassword(password); 
				}
			}
		}

		// Runs _server_checkAdminUser in the server JVM with no arguments. A WTException from
		// there surfaces here and aborts main before any checks are done.
		LightweightServiceHelper.invoke("_server_checkAdminUser", CLASSNAME, null, null);
	}

  /**
   * Check that the administrator is used
   */
	public static void _server_checkAdminUser() throws WTException {
		// Two gates in order. The call must not come through an untrusted RMI path (an IOException
		// while testing this counts as a failure), and setting the session to administrator must
		// succeed. A NotAuthorizedException from either step is rewrapped with the relogin
		// message.
		try {
			try {
				if(!CallContext.isNotInUntrustedRmiCall(false)) {
					throw new WTException("This tool can only be run from trusted host.");
				}
			} catch (IOException e) {
				throw new WTException(e, "This tool can only be run from trusted host.");
			}

			SessionHelper.manager.setAdministrator();
		} catch (NotAuthorizedException ex) {

			throw new WTException(ex,
					"This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
		}
	}
  /**
   * Rewrites the stats' info list so each entry is a plain WCV_Info. The order of entries is kept.
   * The list is replaced only after every entry converts, so an unexpected type throws and leaves
   * stats unchanged.
   */
  protected static void _server_fixDocInfosForRepl(WCV_PerFolderStats stats) throws WTException {

		Vector objs = stats.getInfos();
		Vector newobjs = new Vector();
		
		HashMap map = new HashMap();
		
		//replace any WCV_ReplInfo objects with WCV_Info objects
		for(int i=0; i<objs.size(); i++) {
			Object obj = objs.get(i);
			
			if (obj instanceof WCV_ReplInfo) {
				WCV_ReplInfo replInfo = (WCV_ReplInfo)obj;
				// A replicated item keeps its ReplicatedItem and is flagged isRepl=true. Otherwise
				// the four-argument overload is used, which passes a null item and isRepl=false.
				if(replInfo.isReplItem()) {
					ReplicatedItem replItem = replInfo.getReplicatedItem();
					// The info is created with the replica's status, then its five flags are ORed
					// in. The actual size and timestamp are copied over because the new content
					// info is built from ApplicationData and would otherwise lack the values
					// measured on the replica.
					WCV_Info wcvInfo = createWCVInfo(replInfo.getContentHolder(),
							                           replInfo.getApplicationData(),
																 replItem,
																 replInfo.getStatus(), true);
					
					mergeInfoStatuses(wcvInfo, replInfo);
					
					WCV_ContentInfo contInfo = wcvInfo.getContentInfo();
					contInfo.setActualFileSize(replInfo.getActualFileSize());
					contInfo.setActualTimeStamp(replInfo.getActualTimeStamp());

					newobjs.add(wcvInfo);
					putInfoInMap(map, wcvInfo);	
				}
				else {
					WCV_Info wcvInfo = createWCVInfo(replInfo.getContentHolder(),
								                        replInfo.getApplicationData(),
							                           null,
	                                             replInfo.getStatus());
					
					mergeInfoStatuses(wcvInfo, replInfo);
					WCV_ContentInfo contInfo = wcvInfo.getContentInfo();
					contInfo.setActualFileSize(replInfo.getActualFileSize());
					contInfo.setActualTimeStamp(replInfo.getActualTimeStamp());
					
					newobjs.add(wcvInfo);
					putInfoInMap(map, wcvInfo);					
				}

			}
			else if (obj instanceof WCV_Info) {
				newobjs.add(obj);
				putInfoInMap(map, (WCV_Info)obj);					
			}
			else {
				// Any entry that is neither WCV_ReplInfo nor WCV_Info stops the whole rewrite.
				throw new WTException("Unexpected object type in WCV_PerFolderStats");
			}
		}
		
		stats.setInfos(newobjs);
   }

	/**
	 * Keeps the first info seen for each key. A later info with the same key only ORs its flags
	 * into the stored one, so the flags show every problem reported for that key.
	 */
	protected static void putInfoInMap(HashMap<String, WCV_BaseInfo> map, WCV_BaseInfo info) {
		String key = info.getKey();
		if(!map.containsKey(key)) {
			map.put(info.getKey(), info);
		}
		else {
			logger.debug("Key " + key + " already exists in HashMap");
			
			WCV_BaseInfo infoInMap = map.get(key);
			mergeInfoStatuses(infoInMap, info);
			map.put(info.getKey(), infoInMap);
		}	
	}

	/**
	 * Each of the five flags ends up true if it was true on either side. Example: toInfo with
	 * contentMissing=false and fromInfo with contentMissing=true leaves
	 * toInfo.contentMissing=true. Flags already true on toInfo stay true.
	 */
	protected static void mergeInfoStatuses(WCV_BaseInfo toInfo, WCV_BaseInfo fromInfo) {
		//Compare statuses and retain the greater status of the 2 cvrs
		toInfo.setChecksumMismatch(toInfo.isChecksumMismatch() || fromInfo.isChecksumMismatch());
		toInfo.setContentMissing(toInfo.isContentMissing() || fromInfo.isContentMissing());
		toInfo.setDocMissing(toInfo.isDocMissing() || fromInfo.isDocMissing());
		toInfo.setFileSizeCorrected(toInfo.isFileSizeCorrected() || fromInfo.isFileSizeCorrected());
		toInfo.setFileSizeMismatch(toInfo.isFileSizeMismatch() || fromInfo.isFileSizeMismatch());
	}

   
   /**
    * Fixes the file sizes for all documents that need to
    * be corrected in Windchill's database.
    * 
    * Returns number of rows updated.  Throws exception
    * if database operation fails.
    * 
    * @param map - Map of cvrid keys and final fileSize values.
    * @return int
    * @throws WTException
    */
	protected static int _server_updateAppDataFileSize(Map map) throws WTException
	{
		// Keys must be Long cvrid values and the map values Long sizes, or the casts throw
		// ClassCastException. The connection comes from the current method context, so this must
		// run inside a server method call.
		Iterator iter = map.keySet().iterator();
		WTConnection wtConn = null;
		Long cvrid = null;
		Long fileSize = null;
		int updatedRows = 0;
		try{
			wtConn = (WTConnection)MethodContext.getContext().getConnection();
		}
		catch(Exception ex){
			logger.error(ex.getMessage(), ex);
			throw new WTException("Could not update database with correct filesizes: Could not get database connection");
		}

		Connection conn = wtConn.getConnection();
		PreparedStatement ps = null;

		try {
			// Turns auto-commit off so all updates form one transaction. Either every row's size
			// is committed, or on SQLException everything is rolled back and a WTException is
			// thrown.
			conn.setAutoCommit(false);

			while(iter.hasNext()) {
				cvrid = (Long)iter.next();
				fileSize = (Long)map.get(cvrid);

				// A statement is prepared and closed for each entry. The id is bound to ida2a2, so
				// each key updates at most one ApplicationData row.
				ps = conn.prepareStatement("UPDATE ApplicationData SET filesize = ? WHERE ida2a2 = ?");
				ps.setLong(1, fileSize.longValue());
				ps.setLong(2, cvrid.longValue());
				// Sums the row counts. Example: three keys that each match one row return 3, and a
				// key with no matching row adds 0.
				updatedRows += ps.executeUpdate();
				ps.close();
			}

			// Commits once, after the loop. An empty map commits nothing and returns 0.
			conn.commit();
		}
		catch(SQLException sqlex) {
			// Rollback failures are only logged. The original SQL error is then logged and
			// reported as a WTException without the SQLException attached.
			try{conn.rollback();}
			catch(SQLException e) {logger.error("Error rolling back transaction" + e.getMessage(), e);}
			logger.error(sqlex.getMessage(), sqlex);
			throw new WTException("Could not update ApplicationData table with correct filesizes");
		}
		finally {
			if(ps != null) {
				try{ps.close();}
				catch(SQLException e) {logger.debug("Error closing statement" + e.getMessage(), e);}
			}
		}

		//return updated rows
		return updatedRows;
	}
   
   /**
    * Overloads that fill in a null holder and item and default isRepl to false. All of them end in
    * the five-argument form.
    */
   protected static WCV_Info createWCVInfo(ApplicationData appData, WCV_Status status) throws WTException {
   	return createWCVInfo(null, appData, null, status);
   }
   
   protected static WCV_Info createWCVInfo(ApplicationData appData, ReplicatedItem replItem, WCV_Status status) throws WTException {
	   return createWCVInfo(null, appData, replItem, status);
	}   

   protected static WCV_Info createWCVInfo(ContentHolder cHolder, ApplicationData appData, ReplicatedItem replItem, WCV_Status status) throws WTException {
		return createWCVInfo(cHolder, appData, replItem, status, false);
	}
	
	/**
	 * The replItem argument picks the content-info constructor: the two-argument one records the
	 * replica item, the one-argument one uses only ApplicationData. The status is set last, on the
	 * combined info.
	 */
	protected static WCV_Info createWCVInfo(ContentHolder cHolder, ApplicationData appData, ReplicatedItem replItem, WCV_Status status, boolean isRepl) throws WTException {
		
		WCV_DocInfo docInfo = new WCV_DocInfo(cHolder, appData, isRepl);
		WCV_ContentInfo contentInfo = null;
		
		if(replItem != null)
   		contentInfo = new WCV_ContentInfo(appData, replItem);
   	else
			contentInfo = new WCV_ContentInfo(appData);

   	WCV_Info info = new WCV_Info(docInfo, contentInfo);
   	info.setStatus(status);
   	
   	return info;
   }
	

   protected static WCV_Info createWCVDetailedInfo(ContentHolder cHolder, ApplicationData appData, ReplicatedItem replItem, WCV_Status status) throws WTException {
	   return createWCVDetailedInfo(cHolder, appData, replItem, status, false);
	}

   /**
    * Same shape as createWCVInfo but builds a WCV_Detailed_ContentInfo, and the four-argument
    * overload defaults isRepl to false.
    */
   protected static WCV_Info createWCVDetailedInfo(ContentHolder cHolder, ApplicationData appData, ReplicatedItem replItem, WCV_Status status, boolean isRepl) throws WTException {

   	WCV_DocInfo docInfo = new WCV_DocInfo(cHolder, appData, isRepl);
   	WCV_Detailed_ContentInfo contentInfo = null;
   	if(replItem != null)
   		contentInfo = new WCV_Detailed_ContentInfo(appData, replItem);
   	else
			contentInfo = new WCV_Detailed_ContentInfo(appData);

   	WCV_Info info = new WCV_Info(docInfo, contentInfo);
   	info.setStatus(status);
   	
   	return info;
   }

	/**
	 * Steps run in a fixed order: log the arguments, split them into a map, read the property
	 * file, apply credentials, apply the other flags, mirror settings into cmdLineArgs, sync debug
	 * to the server, gather whole-system folders, and set a fallback output directory. Flags
	 * applied after the property file therefore override it.
	 */
	private void processArguments(String[] args) throws WTException {
		HashMap hash = new HashMap(args.length * 2);
		String next = null;
		
		if (logger.isInfoEnabled()) {
			for (int i = 0; i < args.length; i++) {
				//never write the password to the log
				if (args[i].startsWith("-password="))
					logger.info("-password=****");
				else
					logger.info(args[i]);
			}
		}

		// Splits at the first '=' only. Example: "-vaults=a=b" gives key "-vaults" and value
		// "a=b". Because the map is keyed by name, a repeated argument keeps only its last value.
		for (int i = 0; i < args.length; i++) {
			//Split the argument at '=' into key and value
			int j = args[i].indexOf('=');

			// An argument that starts with '=' has an empty key and is rejected.
			if(j == 0)
				throw new WTException("Argument \"" + args[i] + "\" is invalid.  Please run with -usage option for a list of valid command line arguments.");

			if(j >= 0) {
				next = args[i].substring(j + 1);
				hash.put(args[i].substring(0, j), next);
			}
			else {
				// A bare flag such as -onlyExistence is stored with a null value. processArg tests
				// only the key for such flags.
				hash.put(args[i], null);
			}
		}


		// The property file is read before any other key so the command-line flags processed later
		// can override its values. The key is removed because processArg would reject it as
		// unrecognized.
		if (hash.containsKey("-propertyFile")) {
			next = (String)hash.get("-propertyFile");
			processPropertyFile(next);
			hash.remove("-propertyFile");
		}
		else {
				String wtHome = wtp.getProperty("wt.home", "");
      		if(wtHome.equals("")) {
      			throw new WTException("Cannot determine Windchill installation location");
				}
				
				//where the custom property file is located (codebase)
      		propFilePath = wtHome + File.separator + "codebase" + File.separator;
      		
      		//Check for default property file
      		String defaultPropertyFile = propFilePath + DEFAULT_PROP_FILE;
      		// Without -propertyFile, the file is read from the codebase directory if present.
      		// Otherwise processPropertyFile(null) applies every default.
      		File defaultFile = new File(defaultPropertyFile);
      		if(defaultFile.exists()) {
      			processPropertyFile(defaultPropertyFile);
      		}
      		else {
      			processPropertyFile(null);
      		}			
		}



		// -user and -password are applied and removed here because processArg has no branch for
		// them and would throw on them.
		if(hash.containsKey("-user")) {
			next = (String)hash.get("-user");
			if(next != null && !next.equals("")) {
				RemoteMethodServer.getDefault().setUserName(next);
			}
			hash.remove("-user");
		}

		if(hash.containsKey("-password")) {
			next = (String)hash.get("-password");
			if(next != null)
				RemoteMethodServer.getDefault().setPassword(next); 
			hash.remove("-password");
		}

		// HashMap iteration order is unspecified, so flags run in no fixed order. This decides
		// which of a conflicting pair raises the error, and whether an exiting flag such as -usage
		// stops processing before other flags are applied.
		Set keys = hash.keySet();
		Iterator iter = keys.iterator();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			next = (String)hash.get(key);

			processArg(key, next);
		}

		//Set system admin properties in cmdLineArgs, to be used later
		cmdLineArgs.setOutputStorageDirectory(outputStorageDirectory);
		// Copies the final settings, after the property file and flags, into the shared singleton
		// for the report and mail code.
		cmdLineArgs.setEmailGroupEnabled(isEmailGroupEnabled);
		cmdLineArgs.setEmailGroupList(emailGroupList);
		cmdLineArgs.setDirectEmailEnabled(isDirectEmailEnabled);
		cmdLineArgs.setDirectMail_subject(directMail_subject);
		cmdLineArgs.setDirectMail_body(directMail_body);
		cmdLineArgs.setDirectMail_replyTo(directMail_replyTo);
		cmdLineArgs.setDirectMail_format(directMail_format);
		cmdLineArgs.setDirectMail_limit(directMail_limit);
		cmdLineArgs.setOnlyReportLatest(onlyReportLatest);
		cmdLineArgs.setFileExistOnly(fileExistOnly);
		
		//Set debug level on server
		LightweightServiceHelper.invoke("_server_setDebug", CLASSNAME, new Class[]{Integer.class}, new Object[]{new Integer(DEBUG)});

		//If checkWholeSystem populate the vectors with the system folders, vaults
		if(checkWholeSystem) {
			
			// Whole-system mode first takes every folder at the local site, then every folder at
			// each site that is not the local master. Each folder goes into the FvFolder vector,
			// the ReplicaFolder vector, or both, based on its runtime type.
			Site localSite = InterSvrComHelper.service.getLocalSite();
			Vector folders = FvHelper.service.getAllFolders(localSite, null); //null is for all vaults
			for(int i=0; i<folders.size(); i++) {
				FileFolder ff = (FileFolder)folders.elementAt(i);
				if(ff instanceof FvFolder) {
					fvfolders_vector.add((FvFolder)ff);
				}
				if(ff instanceof ReplicaFolder) { //also deal with replica type folders
					replica_folders_vector.add((ReplicaFolder)ff);
				}
			}

			// A null folder list for a site is skipped here.
			Enumeration enum1 = InterSvrComHelper.service.getAllSites();
			while (enum1.hasMoreElements()) {
				Site site = (Site) enum1.nextElement();

				if (site.isLocalMaster()) {
					continue;
				}
				Vector foldersForSite = FvHelper.service.getAllFolders(site, null);
				if (foldersForSite != null) {
					for (int j = 0; j < foldersForSite.size(); j++) {
						FileFolder ff = (FileFolder)foldersForSite.elementAt(j);
						//populate the vectors with folders
						if(ff instanceof FvFolder) {
							fvfolders_vector.add((FvFolder)ff);
						}
						if(ff instanceof ReplicaFolder) { //also deal with replica type folders
							replica_folders_vector.add((ReplicaFolder)ff);
						}
					}
				}
			}
		}

		//Ensure outputStorageDirectory is not null by picking it from Windchill\logs directory
		if(outputStorageDirectory == null) {
			// Normally already set by processPropertyFile. This is a second guard so the report
			// always has a directory.
			String logsDirPath = wtp.getProperty("wt.logs.dir", "");
			if(logsDirPath.equals("")) {
				throw new WTException("Setting output directory path.  Cannot determine path to Windchill\\logs directory!");
			}
			outputStorageDirectory = new File(logsDirPath);
		}
		
		if(logger.isInfoEnabled())
			logger.info("Output storage path: " + outputStorageDirectory.getAbsolutePath());
   }
   
   	/**
   	 * With a null path, an empty Properties is used, so every setting below takes its default.
   	 * With a path, an unreadable file becomes a WTException.
   	 */
   	private void processPropertyFile(String propFile) throws WTException {
   		
   		Properties prop = new Properties();
   		FileInputStream is = null;
   		
   		if(propFile != null) {
	   		try {
	   			is = new FileInputStream(propFile);
	   			prop.load(is);
	   		}
	   		catch (IOException ioex) {
	   			throw new WTException(ioex);
	   		}
	   		finally {
	   			if(is != null) {
	   				try { is.close(); }
	   				catch (IOException e) { logger.debug("Error closing property file" + e.getMessage(), e); }
	   			}
	   		}
   		}
   		
   		
  			// A non-blank OUTPUT_STORAGE_PATH must already exist and be a directory, or processing
  			// stops. A blank one falls back to the wt.logs.dir property.
  			String outputStorage = prop.getProperty("OUTPUT_STORAGE_PATH", "");
   			if(!outputStorage.equals("")) {
					
					outputStorageDirectory = new File(outputStorage);
					
					if(!outputStorageDirectory.exists())
						throw new WTException("Output directory path [" + outputStorage + "], specified in the property file, does not exist!");
					else if(outputStorageDirectory.isDirectory())	
						//valid directory, nothing more to check
						;
					else 
						throw new WTException("Output directory path [" + outputStorage + "], specified in the property file, does not point to a valid directory!");
				}
				else {
					String logsDirPath = wtp.getProperty("wt.logs.dir", "");
					if(logsDirPath.equals("")) {
						throw new WTException("Setting output directory path.  Cannot determine path to Windchill\\logs directory!");
					}
					outputStorageDirectory = new File(logsDirPath);
				}
   		


			
			// Boolean.valueOf is true only for "true" in any letter case; any other text means
			// false.
			isEmailGroupEnabled = Boolean.valueOf(prop.getProperty("EMAIL_GROUP.enabled", "false"));
  			emailGroupListStr = prop.getProperty("EMAIL_GROUP.list", "");
  			// A blank list becomes Administrator. The message is logged only when group mail is
  			// on, but the default is applied either way.
  			if(emailGroupListStr.equals("")) {
  				if(isEmailGroupEnabled) {
  					logger.info("EMAIL_GROUP is enabled, but \"EMAIL_GROUP.list\" property is not set, using default of 'Administrator'");
  				}
  				emailGroupListStr = "Administrator";
  			}
  			
  			// Splits on commas with no trimming. Example: "a, b" gives "a" and " b".
  			if(emailGroupListStr != null && !emailGroupListStr.equals("")) {
  				emailGroupList = new ArrayList<String>();
  				
	  			StringTokenizer st = new StringTokenizer(emailGroupListStr, ",");
	    		while(st.hasMoreTokens()) {
	    			String element = st.nextToken();
	    			emailGroupList.add(element);
	    		}
  			}
  			


			// Blank subject and body get built-in defaults whether or not direct mail is on. The
			// replyTo value may stay empty and is passed as-is to NotificationMailSender.
			isDirectEmailEnabled = Boolean.valueOf(prop.getProperty("DIRECT_EMAIL.enabled", "false"));
  			directMail_subject = prop.getProperty("DIRECT_EMAIL.mailSubject", "");
  			if(directMail_subject.equals("")) {
  				if(isDirectEmailEnabled) {
  					logger.info("DIRECT_EMAIL is enabled, but \"DIRECT_EMAIL.mailSubject\" property is not set, using default");
  				}
  				directMail_subject = "Windchill Content Check Notification";
  			}
  			directMail_body = prop.getProperty("DIRECT_EMAIL.body", "");
  			if(directMail_body.equals("")) {
  				if(isDirectEmailEnabled) {
  					logger.info("DIRECT_EMAIL is enabled, but \"DIRECT_EMAIL.body\" property is not set, using default");
  				}
  				directMail_body = "   System found inconsistencies in the following content that was uploaded by you.\n " +
  										"  Please review the list and contact your administrator. \n ";
  			}

  			directMail_replyTo = prop.getProperty("DIRECT_EMAIL.replyTo", "");
  			
  			directMail_format = prop.getProperty("DIRECT_EMAIL.format", "text");

  			// A blank limit becomes 2000. Text that is not a whole number, and values below 1,
  			// both raise the same WTException.
  			String limitStr = prop.getProperty("DIRECT_EMAIL.limit", "");
  			if(limitStr.equals("")) {
  				if(isDirectEmailEnabled) {
  					logger.info("DIRECT_EMAIL is enabled, but \"DIRECT_EMAIL.limit\" property is not set, using default of 2000");
  				}
  				limitStr = "2000";
     		}
   		try {
   			directMail_limit = Integer.parseInt(limitStr);
   			if(directMail_limit < 1) {
   				throw new WTException("Value of \"DIRECT_EMAIL.limit\" property is [" + limitStr + "]. Must be a positive integer!");
   			}
   		}
   		catch(NumberFormatException nfex) {
   			throw new WTException("Value of \"DIRECT_EMAIL.limit\" property is [" + limitStr + "]. Must be a positive integer!");
   		}
		
			// Only "all" and "onlyReportLatest", in any letter case, are accepted. The
			// -onlyReportLatest flag, applied later, can still set the field to true.
			String onlyLatest = prop.getProperty("REPORT_DOCUMENTS_FILTER", "all");
			if(onlyLatest.equalsIgnoreCase("all")) {
				onlyReportLatest = false;
			}
			else if(onlyLatest.equalsIgnoreCase("onlyReportLatest")) {			
				onlyReportLatest = true;
			}			
			else {
				throw new WTException("Value of \"REPORT_DOCUMENTS_FILTER\" property is [" + onlyLatest + "]. Must be one of the following {all,lastIterationOnly}");
			}   		
   		
   	}
   	
   	

	/**
	 * Applies one argument to the instance fields. Flags are matched without regard to case.
	 * Unknown keys throw a WTException that points to -usage.
	 */
	private void processArg(String arg, String val) throws WTException {

		// The vault list is resolved and stored before the conflict check runs, so the error fires
		// on whichever of -vaults or -folders is processed second.
		if (arg.equalsIgnoreCase("-vaults")) {
			checkWholeSystem = false;
			
			//now, initialize the vaults and folders to limit reporting to them
			addVaultsToCheck(val);
			reportArgVaults = val;
			if (reportArgFolders != null && !reportArgFolders.equals("")) {
				throw new WTException("Cannot specify both vaults and folders as arguments");
			}
		}
		else if (arg.equalsIgnoreCase("-folders")) {
			checkWholeSystem = false;
			
			addFoldersToCheck(val);
			reportArgFolders = val;
			if (reportArgVaults != null && !reportArgVaults.equals("")) {
				throw new WTException("Cannot specify both vaults and folders as arguments");
			}
		}
		else if(arg.equalsIgnoreCase("-replicavaults")) {
			checkWholeSystem = false;
			
			addReplicaVaultsToCheck(val);
			reportArgReplicaVaults = val;
			if (reportArgReplicaFolders != null && !reportArgReplicaFolders.equals("")) {
				throw new WTException("Cannot specify both replica vaults and folders as arguments");
			}
		}
		else if(arg.equalsIgnoreCase("-replicafolders")) {
			checkWholeSystem = false;

			addReplicaFoldersToCheck(val);
			reportArgReplicaFolders = val;
			if (reportArgReplicaVaults != null && !reportArgReplicaVaults.equals("")) {
				throw new WTException("Cannot specify both replica vaults and folders as arguments");
			}
		}
		else if (arg.equalsIgnoreCase("-identity")) {
			// Naming a content item by id, stream or vault file name turns off whole-system folder
			// gathering.
			checkWholeSystem = false;
			contentItemIdToCheck = val;
		}
		else if (arg.equalsIgnoreCase("-streamId")) {
			checkWholeSystem = false;
			contentStreamIdToCheck = val;
		}
		else if (arg.equalsIgnoreCase("-vaultFileName")) {
			checkWholeSystem = false;
			contentVaultFileNameToCheck = val;
		}
		else if (arg.equalsIgnoreCase("-onlyExistence")) { 
			// Only sets fileExistOnly; nothing is validated here.
			fileExistOnly = true;
		}
		else if (arg.equalsIgnoreCase("-email")) { 
			// Can only turn mail types on, adding to what the property file set.
			addEmailToCheck(val);
		}
		else if (arg.equalsIgnoreCase("-onlyReportLatest")) {
			onlyReportLatest = true;
		}
		else if (arg.equalsIgnoreCase("-batchSize")) {
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
			// That exception is not a WTException, so main does not catch it.
			batchSize = Integer.parseInt(val);
		}
		else if (arg.equalsIgnoreCase("-listVaultsFolders")) { 
			// The listing and usage flags print their output and end the JVM at once. Arguments
			// not yet processed are ignored.
			listVaultsFolders();
			System.exit(0);
		}
		else if (arg.equalsIgnoreCase("-listRemoteVaultsFolders")) { 
			listRemoteVaultsFolders();
			System.exit(0);
		}
		else if (arg.equalsIgnoreCase("-checkContentItem")) {
			checkContentItem = true;
		}
		else if (arg.equalsIgnoreCase("-checkFilesCorrupt")) { 
			checkFilesCorrupt = true;
		}
		else if (arg.equalsIgnoreCase("-checkPendingTransfers")) {
			checkUptodate = true;
		}
		else if (arg.equalsIgnoreCase("-verboseReport")) {
			verboseCheckUptodate = true;
		}
		else if(arg.equalsIgnoreCase("-checkBusinessObject")) {
			checkBusinessObject = true;
		}
		else if(arg.equalsIgnoreCase("-listRulesForBusinessObject")) {
			listRulesForBusinessObject = true;
		}
		else if(arg.equalsIgnoreCase("-checkReplicationHistory")) {
			// Replication history reads the replica vault vector, so whole-system folder gathering
			// is turned off.
			checkWholeSystem = false;
			checkReplicationHistory = true;
		}
		else if(arg.equalsIgnoreCase("-listReplicationRules")) {
			listReplRules = true;
		}
		else if(arg.equalsIgnoreCase("-listPredictiveRules")) {
			listPredictiveRules = true;
		}
		else if (arg.equalsIgnoreCase("-usage")) { 
			printUsage();
			System.exit(0);
		}
		else if(arg.equalsIgnoreCase("-debug")) {
			// 1, 2 and 3 map to INFO, DEBUG and TRACE on the wt.fv.tools logger. Other numbers are
			// kept in DEBUG but leave the logger level unchanged.
			DEBUG = Integer.parseInt(val);
			switch(DEBUG) {
				case 1: logger.setLevel(Level.INFO);
						  break;
				case 2: logger.setLevel(Level.DEBUG);
						  break;
				case 3: logger.setLevel(Level.TRACE);
						  break;
				default:
						  break;
			}
		}
		else
			throw new WTException("Argument \"" + arg + "\" is not recognized.  Please run with -usage option for a list of valid command line arguments.");
	}
	

	/**
	 * Prints the argument help to standard output. processArg then exits.
	 */
	private void printUsage() {
		System.out.println("All command line arguments are optional, and if no arguments are supplied,");
		System.out.println("the system runs in the following way:");
		System.out.println("   All system content is checked for internal integrity.  All vaults and ");
		System.out.println("   folders are checked for missing or incorrectly sized files.");
		System.out.println("List of valid arguments:");
		System.out.println("  -user=<adminid>                     User Id of the Administrator user");
		System.out.println("  -password=<adminpassword>           Password of the Administrator user");
		System.out.println("  -propertyFile=path                  Location of utility's property file");
		System.out.println("  -vaults=vault1,vault2,...           Only folders for the specified vaults ");
		System.out.println("                                        will be checked.");
		System.out.println("                                        No spaces allowed");
		System.out.println("  -folders=folder1,folder2,...        Only specified folders will be checked.");
		System.out.println("                                        No spaces allowed");
	   System.out.println("  -replicavaults=vault1,vault2,...    Only folders for the specified replica");
	   System.out.println("                                        vaults will be checked.");
	   System.out.println("                                        No spaces allowed");
	   System.out.println("  -replicafolders=folder1,folder2,... Only specified folders will be checked.");
	   System.out.println("                                        No spaces allowed");
		System.out.println("  -onlyExistence                      Only check and report file existence");
		System.out.println("  -onlyReportLatest                   Report only latest iteration of ");
		System.out.println("                                        Iterated documents");
		System.out.println("  -batchSize=<batchValue>             Set processing batch size");
		System.out.println("  -email=[DIRECT_EMAIL,EMAIL_GROUP]   Utility enables mail to specified users. ");
		System.out.println("                                        This argument overwrites equivalent ");
		System.out.println("                                        properties of the property file");
		System.out.println("  -listVaultsFolders                  Print vault and folder names and exit");
		System.out.println("  -listRemoteVaultsFolders            Print vault and folder names on remote");
		System.out.println("                                        sites and exit");
		System.out.println("  -checkPendingTransfers              Verify that vault contents are uptodate");
		System.out.println("  -verboseReport                      List items for pending transfer in detail");
		System.out.println("                                        Can be optionally specified only when");
		System.out.println("                                        -checkPendingTransfers is also specified");
		System.out.println("  -checkFilesCorrupt                  Verify using checksums, if replicated");
		System.out.println("                                        files are corrupt");
		System.out.println("  -checkBusinessObject                Get details of a business object");
		System.out.println("  -listRulesForBusinessObject         Get all revaulting and replication");
		System.out.println("                                        rules for a business object");
		System.out.println("                                        Can be optionally specified only when");
		System.out.println("                                        -checkBusinessObject is also specified");
		System.out.println("  -checkContentItem                   Get details of a content item");
		System.out.println("                                      To be used along with -vaultFileName or");
		System.out.println("                                      -streamid or -identity");
		System.out.println("  -vaultFileName=<0000000000XXXX>     Details for content item corresponding");
		System.out.println("                                        to hex file name specified to be fetched");
		System.out.println("                                        Additional paramater that could be used when");
		System.out.println("                                        -checkContentItem is specified");
		System.out.println("  -streamid=<XXXXX>                   Details for content item corresponding");
		System.out.println("                                        to streamid specified to be fetched");
		System.out.println("                                        Additional paramater that could be used when");
		System.out.println("                                        -checkContentItem is specified");
		System.out.println("  -identity=<XXXXX>                   Details for content item corresponding");
		System.out.println("                                        to primary key specified to be fetched");
		System.out.println("                                        Additional paramater that could be used when");
		System.out.println("                                        -checkContentItem is specified.");
		System.out.println("                                        Applicable only for StreamData objects");
		System.out.println("  -checkReplicationHistory            Get items replicated for replica vault");
		System.out.println("  -listReplicationRules               List all replication rules in the system.");
		System.out.println("  -listPredictiveRules                List all predictive rules in the system.");
		System.out.println("  -debug=<debugLevel>                 Control the level of info/debug messages");
		System.out.println("                                        1 is the least, 3 is the most");		
		System.out.println("  -usage                              Print list of valid arguments and exit");
	}

	/**
	 * Lists local-site folders grouped by vault, first regular vaults and then replica vaults.
	 * Vault order follows HashMap iteration and is therefore unspecified.
	 */
	private void listVaultsFolders() throws WTException {
		
		Vector foldersForVault = null;
		HashMap vaultFolders = new HashMap();
		Set vaults = null;
		HashMap replicaVaultFolders = new HashMap();
		Set replicaVaults = null;

		// Any folder that is not an FvFolder is cast to ReplicaFolder, so any other folder type
		// would throw ClassCastException.
		Vector folders = FvHelper.service.getAllFolders(InterSvrComHelper.service.getLocalSite(), null);
		
		//aggregate folders for vaults
		for(int i=0; i<folders.size(); i++) {
			FileFolder folder = (FileFolder)folders.elementAt(i);
			
			if(folder instanceof FvFolder) {
				FvFolder f = (FvFolder)folder;
				FvVault vault = (FvVault)f.getVault();
				foldersForVault = (Vector)vaultFolders.get(vault);
				if(foldersForVault==null) {
					foldersForVault = new Vector();
				}
				foldersForVault.add(f);
				vaultFolders.put(vault, foldersForVault);				
			}
			else {
				ReplicaFolder rfolder = (ReplicaFolder)folder;
				ReplicaVault rvault = (ReplicaVault)rfolder.getVault();
				foldersForVault = (Vector)replicaVaultFolders.get(rvault);
				if(foldersForVault==null) {
					foldersForVault = new Vector();
				}
				foldersForVault.add(rfolder);
				replicaVaultFolders.put(rvault, foldersForVault);
			}
		}

		vaults = vaultFolders.keySet();
		Iterator iter = vaults.iterator();

		System.out.println("Listing vaults with their folders:");
		System.out.println("Site [" + InterSvrComHelper.service.getLocalSite().getName() + "]");
		
		while(iter.hasNext()) {
			FvVault vaultKey = (FvVault)iter.next();
			
			Enumeration enum1 = ((Vector)vaultFolders.get(vaultKey)).elements();
			
			// Vaults marked for cached items get a "(Cache)" suffix.
			System.out.println(XML_INDENT + "Vault [" + vaultKey.getName() + "]" + (vaultKey.isForCachedItems()?"(Cache)":""));
			while(enum1.hasMoreElements()) {
				FvFolder folder = (FvFolder)enum1.nextElement();
				System.out.println(XML_INDENT + XML_INDENT + folder.getName());
			}
		}
//		 Now do this whole thing for replica vaults			
		
		replicaVaults = replicaVaultFolders.keySet();
		// Same printing for replica vaults, under the same site heading.
		Iterator titerator = replicaVaults.iterator();

		
		while(titerator.hasNext()) {
			ReplicaVault vaultKey = (ReplicaVault)titerator.next();
			
			Enumeration enum1 = ((Vector)replicaVaultFolders.get(vaultKey)).elements();
			
			System.out.println(XML_INDENT + "Replica Vault [" + vaultKey.getName() + "]" + (vaultKey.isForCachedItems()?"(Cache)":""));
			while(enum1.hasMoreElements()) {
				ReplicaFolder folder = (ReplicaFolder)enum1.nextElement();
				System.out.println(XML_INDENT + XML_INDENT + folder.getName());
			}
		}

		System.out.println("---Listing complete.---");

	}

	/**
	 * Same listing for every site except the local master, grouped by site and then by vault. A
	 * site with no folders never gets a map entry and is not printed.
	 */
	private void listRemoteVaultsFolders() throws WTException {
		
		Vector foldersForVault = null;
		HashMap siteVaults = new HashMap();
		HashMap fvVaultFolders = new HashMap();
		HashMap replicaVaultFolders = new HashMap();
		Set sites = null;
		
		System.out.println("Listing remote vaults with their folders:");
		System.out.println("==========================================");

		//Aggregate vaults per site
		Enumeration enum1 = InterSvrComHelper.service.getAllSites();
		// Unlike processArguments, this loop does not check for a null folder list before reading
		// its size.
		while(enum1.hasMoreElements()) {

			Site site = (Site)enum1.nextElement();

			//a remote site cannot be local master
			if (site.isLocalMaster()) {
				continue;
			}

			Vector folders = null;
			folders = FvHelper.service.getAllFolders(site, null);

			for(int i=0; i<folders.size(); i++) {
				FileFolder folder = (FileFolder)folders.elementAt(i);
				
				if(folder instanceof FvFolder) {
					FvFolder f = (FvFolder)folder;
					FvVault vault = (FvVault)f.getVault();
					
					//Add vaults for site
					Vector vaults = (Vector)siteVaults.get(site);
					// The contains check keeps each site's vault list free of duplicates, in
					// first-seen order, so each vault's folders are printed once.
					if(vaults==null) {
						vaults = new Vector();
					}
					//Do not add duplicates
					if(!vaults.contains(vault))
						vaults.add(vault);
					
					siteVaults.put(site, vaults);				
					
					//Add folders for vault
					foldersForVault = (Vector)fvVaultFolders.get(vault);
					if(foldersForVault==null) {
						foldersForVault = new Vector();
					}
					foldersForVault.add(f);
					fvVaultFolders.put(vault, foldersForVault);
				}
				else {
					ReplicaFolder rfolder = (ReplicaFolder)folder;
					ReplicaVault rvault = (ReplicaVault)rfolder.getVault();
					
					Vector vaults = (Vector)siteVaults.get(site);
					if(vaults==null) {
						vaults = new Vector();
					}
					//Do not add duplicates
					if(!vaults.contains(rvault))
						vaults.add(rvault);
					
					siteVaults.put(site, vaults);				
					
					foldersForVault = (Vector)replicaVaultFolders.get(rvault);
					if(foldersForVault==null) {
						foldersForVault = new Vector();
					}
					foldersForVault.add(rfolder);
					replicaVaultFolders.put(rvault, foldersForVault);
				}
			}
		}


		//Listing vaults by site now
		sites = siteVaults.keySet();
		// Each vault is printed from the map of its own kind, chosen by the vault's runtime type.
		Iterator iter = sites.iterator();
		
		while(iter.hasNext()) {
			Site siteKey = (Site)iter.next();
			
			System.out.println("Site [" + siteKey.getName() + "]");
			
			Enumeration enum2 = ((Vector)siteVaults.get(siteKey)).elements();
			while(enum2.hasMoreElements()) {
				Vault vault = (Vault)enum2.nextElement();
				if(vault instanceof FvVault) {
					FvVault fvVault = (FvVault)vault;
					enum1 = ((Vector)fvVaultFolders.get(fvVault)).elements();
					System.out.println(XML_INDENT + "Vault [" + fvVault.getName() + "]" + (fvVault.isForCachedItems()?"(Cache)":""));
					while(enum1.hasMoreElements()) {
						FvFolder folder = (FvFolder)enum1.nextElement();
						System.out.println(XML_INDENT + XML_INDENT + folder.getName());
					}
				}
				else {
					ReplicaVault rVault = (ReplicaVault)vault;
					enum1 = ((Vector)replicaVaultFolders.get(rVault)).elements();
					System.out.println(XML_INDENT + "Replica Vault [" + rVault.getName() + "]" + (rVault.isForCachedItems()?"(Cache)":""));
					while(enum1.hasMoreElements()) {
						ReplicaFolder folder = (ReplicaFolder)enum1.nextElement();
						System.out.println(XML_INDENT + XML_INDENT + folder.getName());
					}
				}
			}
			System.out.println("------------------------------------------");
		}
		
		System.out.println("---Listing complete.---");

	}
   
   
	/**
	 * Resolves each comma-separated vault name, with spaces trimmed and empty tokens skipped by
	 * StringTokenizer. Each vault's folders at its own site are added without duplicates. An
	 * unknown name stops parsing with a WTException.
	 */
	private void addVaultsToCheck(String valueList) throws WTException {
		StringTokenizer st = new StringTokenizer(valueList, ",", false);
		Vector folders = null;
		
		while(st.hasMoreTokens()) {
			String vaultName = st.nextToken().trim();
			FvVault vault = getVaultByName(vaultName);
			
			fv_vault_vector.addElement(vault);
			
			if(vault == null) {
				throw new WTException("Vault with name[" + vaultName + "], specified in the arguments, cannot be found.");
			}

			Site site = vault.getSite();
			// Only folders of the named vault are requested. Every returned folder is cast to
			// FvFolder.
			folders = FvHelper.service.getAllFolders(site, vault);
			
			for(int j=0; j<folders.size(); j++) {
				FvFolder folder = (FvFolder)folders.elementAt(j);
				if(!fvfolders_vector.contains(folder)) //do not add duplicates
					fvfolders_vector.addElement(folder);
			}
		}
	}
   
	/**
	 * Same as addVaultsToCheck for replica vaults. Each returned folder is cast to ReplicaFolder
	 * and added to the replica folder vector.
	 */
	private void addReplicaVaultsToCheck(String valueList) throws WTException {
		StringTokenizer st = new StringTokenizer(valueList, ",", false);
		Vector folders = null;
		
		while(st.hasMoreTokens()) {
			String vaultName = st.nextToken().trim();
			ReplicaVault vault = getReplicaVaultByName(vaultName);
			
			replica_vault_vector.addElement(vault);
			
			if(vault == null) {
				throw new WTException("Replica vault with name[" + vaultName + "], specified in the arguments, cannot be found.");
			}

			Site site = vault.getSite();
			folders = FvHelper.service.getAllFolders(site, vault);
			
			for(int j=0; j<folders.size(); j++) {
				ReplicaFolder folder = (ReplicaFolder)folders.elementAt(j);
				if(!replica_folders_vector.contains(folder)) //do not add duplicates
					replica_folders_vector.addElement(folder);
			}
		}
	}
   
   
	/**
	 * Each trimmed name must match a folder, or a WTException stops parsing. Folders already in
	 * the vector are not added again.
	 */
	private void addFoldersToCheck(String valueList) throws WTException {
		StringTokenizer st = new StringTokenizer(valueList, ",", false);
		FvFolder folder = null;
		
		while(st.hasMoreTokens()) {
			String folderName = st.nextToken().trim();
			folder = getFolderByName(folderName);
			if(folder == null)
				throw new WTException("Folder with name[" + folderName + "], specified in the arguments, cannot be found.");
			if(!fvfolders_vector.contains(folder))
				fvfolders_vector.addElement(folder);
		}
	}




	/**
	 * Same as addFoldersToCheck, but the names are looked up as replica folders.
	 */
	private void addReplicaFoldersToCheck(String valueList) throws WTException {
		StringTokenizer st = new StringTokenizer(valueList, ",", false);
		ReplicaFolder folder = null;
		
		while(st.hasMoreTokens()) {
			String folderName = st.nextToken().trim();
			folder = getReplicaFolderByName(folderName);
			if(folder == null)
				throw new WTException("Replica folder with name[" + folderName + "], specified in the arguments, cannot be found.");
			if(!replica_folders_vector.contains(folder))
				replica_folders_vector.addElement(folder);
		}
	}

	/**
	 * Accepts DIRECT_EMAIL and EMAIL_GROUP in any letter case. Unrecognized tokens are ignored
	 * without an error.
	 */
	private void addEmailToCheck(String valueList) throws WTException {
		StringTokenizer st = new StringTokenizer(valueList, ",", false);
		
		while(st.hasMoreTokens()) {
			String type = st.nextToken().trim();
			if(type.equalsIgnoreCase("DIRECT_EMAIL"))
				isDirectEmailEnabled = true;
			else if(type.equalsIgnoreCase("EMAIL_GROUP")) {
				isEmailGroupEnabled = true;
			}
		}
	}
	
   

	
   /**
    * Exact-name query on the vault class. The class index 0 refers to the only class in the query.
    * When several vaults share a name, only the first returned row is used; with none, null is
    * returned.
    */
   protected static FvVault getVaultByName(String name) throws WTException
   {
      QuerySpec qs = new QuerySpec(FvVault.class);
      qs.appendWhere(new SearchCondition(FvVault.class, "name", "=", name), new int[]{0});
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

      if( !qr.hasMoreElements() ) {
         return null;
      }
      return (FvVault)qr.nextElement();
   }


	/**
	 * Same lookup for folders: the first match by exact name, or null.
	 */
	private FvFolder getFolderByName(String name) throws WTException {

		QuerySpec qs = new QuerySpec(FvFolder.class);
		qs.appendWhere(new SearchCondition(FvFolder.class, "name", "=", name), new int[]{0});
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

		if( !qr.hasMoreElements() ) {
			return null;
		}
		return (FvFolder)qr.nextElement();
	}

   /**
    * Same lookup for replica vaults. It is static, like getVaultByName, so it can be called
    * without an instance.
    */
   protected static ReplicaVault getReplicaVaultByName(String name) throws WTException
   {
      QuerySpec qs = new QuerySpec(ReplicaVault.class);
      qs.appendWhere(new SearchCondition(ReplicaVault.class, "name", "=", name), new int[]{0});
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

      if( !qr.hasMoreElements() ) {
         return null;
      }
      return (ReplicaVault)qr.nextElement();
   }


	/**
	 * Same lookup for replica folders: the first match by exact name, or null when nothing
	 * matches.
	 */
	private ReplicaFolder getReplicaFolderByName(String name) throws WTException {

		QuerySpec qs = new QuerySpec(ReplicaFolder.class);
		qs.appendWhere(new SearchCondition(ReplicaFolder.class, "name", "=", name), new int[]{0});
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);

		if( !qr.hasMoreElements() ) {
			return null;
		}
		return (ReplicaFolder)qr.nextElement();
	}

}
