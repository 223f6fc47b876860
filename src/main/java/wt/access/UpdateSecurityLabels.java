/*
 * Applies requested security label values to persistent objects, reading the requests either from
 * a spreadsheet in a command-line run or from task objects handed in by a caller. main parses the
 * arguments and passes them to doBatchUpdate, which calls Server.doBatchUpdate directly on the
 * server or through the remote method server; Server checks the caller's authorization, builds an
 * instance and feeds a CLTDataSource into processSLUpdateDataSource, which processTaskObjects also
 * uses with an EditSLsDataSource. Each chunk of rows is applied by tryChunk in its own
 * transaction: refresh and lock, compute changed values, set them, persist, commit. Failed
 * command-line chunks are retried and then split into smaller subchunks, while the edit path stops
 * at its first fatal error. The CLT_RUNNING flag picks which failure rules apply, and the shared
 * fatalException field, once set, halts further work.
 */
package wt.access;

import com.ptc.core.security.utils.SecurityLabelsHelper;
import com.ptc.core.task.DefaultTaskObject;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.ServerRuntimeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Logger;

import wt.access.configuration.SecurityLabelsConfiguration;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.pom.ConnectionLostException;
import wt.pom.DeadlockDetectedException;
import wt.pom.Transaction;
import wt.sandbox.SandboxHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.UfidException;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTIOException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRemoteException;
import wt.util.WTRuntimeException;

/**
 * Instance fields hold the state of one run: counters, report logger, mode flags and the fatal
 * error. None of them is reset after construction, so totalResultsCounter keeps adding across
 * calls on the same instance.
 */
public class UpdateSecurityLabels {
    
    static final String CLASSNAME = UpdateSecurityLabels.class.getName();
    /**
     * Binary name of the nested class, with the $ separator, because the remote method server
     * looks the target class up by this string.
     */
    private static final String SERVER_CLASS = CLASSNAME + "$Server";
    /**
     * Set only by processTaskObjects and read by tryChunk and refreshAndLock on the edit path; the
     * command-line path leaves it false and passes its all-versions choice to the data source as a
     * parameter instead.
     */
    private boolean allVersionsEditSLs;
    
    /**
     * Copied from RemoteMethodServer when the class loads; doBatchUpdate reads it to choose
     * between a direct call and a remote invoke.
     */
    static final boolean ServerFlag = RemoteMethodServer.ServerFlag;
    
    private SecurityLabelsConfiguration slConfig = null;
    private static Logger MS_LOGGER = LogR.getLogger(CLASSNAME); 
    private static Logger PERFORMANCE_LOGGER = LogR.getLogger(CLASSNAME + ".performance");
    
    /**
     * Created per run by Server.doBatchUpdate or processTaskObjects, and it must be set before
     * chunks are processed, because tryChunk, buildNewSLValuesForChunk and logCLTReportOutput use
     * it without a null check.
     */
    protected UpdateSLsReportLogger REPORT_LOGGER = null;

    private static final String USER = "-USER";
    private static final String PASSWORD = "-PASSWORD";
    private static final String INPUTFILEPATH = "-INPUTFILEPATH";
    private static final String CHUNKSIZE = "-CHUNKSIZE";
    private static final String ALLVERSIONS = "-ALLVERSIONS";
    /**
     * Property read once in the constructor; the value is handed only to CLTDataSource and may be
     * null when the property is absent.
     */
    private static final String NO_CHANGE_PROPERTY = "wt.access.UpdateSecurityLabels.noChangeValue";
    private String noChangeValue = null;
    
    /**
     * Running totals: after each chunk or subchunk is finished or reported failed, its own counter
     * is added here once; Server.doBatchUpdate builds the final summary from these totals.
     */
    private SLUpdateResultCounts totalResultsCounter = new SLUpdateResultCounts();
    /**
     * Both limits come from properties in the constructor and must be at least 1, otherwise
     * construction fails.
     */
    private int consecutiveFailLimit = 0;
    private int maxRetryCount = 0;
    static final String RESOURCE = "com.ptc.core.security.securityResource";
    static final String ACCESS_RESOURCE = "wt.access.accessResource";
    /**
     * Set by any step that classes an error as fatal. Once set it ends retries in processCLTChunk,
     * the subchunk loop in processCLTChunkAsUnits and the chunk loop in processSLUpdateDataSource,
     * and Server turns it into the returned error text.
     */
    private Throwable fatalException = null;
    
    /**
     * True for command-line runs; processTaskObjects sets it false before processing, which
     * switches fatal-error rules, skips the disabled-value check and turns authorization failures
     * into conflicts.
     */
    private boolean CLT_RUNNING = true;
    /**
     * Used only on the edit path, where it collects updated objects and conflicts from every
     * chunk.
     */
    private EditSLsResults editSLsResults = null;
    
    /**
     * Loaded once in the static block below; the constructor, authorizeParticipant and
     * getChunkSizePropertyValue all read from it.
     */
    private static WTProperties properties;
    
    static {
        // A failure to load the properties becomes ExceptionInInitializerError, so the class
        // cannot be initialized at all rather than running with no configuration.
        try {
            properties = WTProperties.getLocalProperties();
      } catch (Exception e) {
          throw new ExceptionInInitializerError(e);
      }
    }

    /**
     * No-args constructor.
     */
    public UpdateSecurityLabels() throws WTException {
        
        // The label configuration is kept for genReportLoggerHeaders, which needs the configured
        // labels in their set order.
        slConfig = SecurityLabelsConfiguration.getSecurityLabelsConfiguration();

        try {
            // The int overload uses 6 when the property is absent; a non-numeric value raises
            // NumberFormatException, mapped to 0 so the check below rejects it exactly like a zero
            // or negative value.
            consecutiveFailLimit = properties.getProperty("wt.access.UpdateSecurityLabels.consecutiveFailLimit",6);
        } catch (NumberFormatException e) {
            consecutiveFailLimit = 0;
        }
        // For example a value of "abc" becomes 0 here, is logged, and construction throws a
        // configuration error, so no run starts with an unusable limit.
        if (consecutiveFailLimit <= 0) {
            MS_LOGGER.error("wt.access.UpdateSecurityLabels.consecutiveFailLimit property value must "
                + "be an integer greater than 0.");
            throw new WTException("com.ptc.core.security.securityResource", 
                "SYSTEM_CONFIGURATION_ERROR", (Object[]) null, null);
        }
        
        try {
            // Default of 1; processCLTChunk allows maxRetryCount + 1 attempts, so the default
            // gives each chunk two tries before splitting.
            maxRetryCount = properties.getProperty("wt.access.UpdateSecurityLabels.maxRetryCount", 1);
        } catch (NumberFormatException e) {
            maxRetryCount = 0;
        }
        if (maxRetryCount <= 0) {
            MS_LOGGER.error("wt.access.UpdateSecurityLabels.maxRetryCount property value must "
                + "be an integer greater than 0.");
            throw new WTException("com.ptc.core.security.securityResource", 
                "SYSTEM_CONFIGURATION_ERROR", (Object[]) null, null);
        }
        
        // Null when the property is not configured; it is passed along unchanged.
        noChangeValue = properties.getProperty(NO_CHANGE_PROPERTY);
        
    } // end of no-args constructor

    /**
     * Runs on the client side: validates arguments, starts the batch, prints a one-line result or
     * error, and exits with status 0 on success and 1 on any failure.
     */
    public static void main(String[] args) {
        
        
    	HashMap argMap = null;
        
        try {
            
            // Initializes the client context from the raw arguments before any server call.
            WTContext.init(args);
            
            // No arguments or a help word in first position prints usage and exits 0; the help
            // word is matched case-insensitively.
            if (args.length == 0 ||
                (args.length > 0 &&
                (args[0].toUpperCase().equals("-HELP") || 
                 args[0].toUpperCase().equals("--HELP") || 
                 args[0].toUpperCase().equals("HELP")))) {
                
                UpdateSecurityLabels.printUsage();
                System.exit(0);
            }

            
            // A null map means parseAndValidateArgs has already printed its errors and the usage
            // text, so only the exit code remains.
            argMap = UpdateSecurityLabels.parseAndValidateArgs(args);

            if (argMap == null) {
                System.exit(1);
            }
            
            // In the Server code shown, a null result comes back only when no security labels are
            // configured; main re-reads the configuration to pick the message, keeping a generic
            // one for any other null.
            String[] batchResults = UpdateSecurityLabels.doBatchUpdate(argMap);

            if (batchResults == null) {
                if (SecurityLabelsConfiguration.getSecurityLabelsConfiguration().getSecurityLabels().isEmpty()) {
                    System.out.println("Error: No security labels have been configured.");
                } else {
                    System.out.println("Utility failed to run. Contact your administrator.");
                }
                System.exit(1);
            }
            
            // Result layout: index 0 is the report file name, 1 the summary counts, 2 an error
            // message or null; a non-null index 2 counts as failure even though counts are also
            // available.
            if (batchResults.length >= 3  && batchResults[2] != null ) {
            
                System.out.println("Error: " + batchResults[2]);
                System.exit(1);
                
            } else {
                
                System.out.println("Utility ran successfully with the following totals: " +
                                   batchResults[1] +
                                   ".\nThe output file is " +
                                   batchResults[0] + ".");
                System.exit(0);
            }
            

        } catch (InvocationTargetException ite) {
            // The remote invoke reports server-side exceptions wrapped this way, so the cause
            // decides the message: authorization, UFID configuration, or a missing input file.
            Throwable cause = ite.getCause();

            if (cause instanceof NotAuthorizedException) {
                System.out.println("Error: You do not have the necessary authorization to run the UpdateSecurityLabels " +
                                   "command line utility.");
            } else if (cause instanceof UfidException) {
                System.out.println("Error: A system configuration error has occurred. Contact your administrator.");
            } else if (cause instanceof FileNotFoundException) {
                System.out.println("Error: Input file not found: " + argMap.get(INPUTFILEPATH));
            } else {
                System.out.println("Error: A system configuration error has occurred. Contact your administrator.");
            } 
            System.exit(1);
            
        } catch (WTRemoteException re) {
            // Assume AuthenticationException means bad user or password.
            // Assume WTIOException, which could not be converted to a 
            // WTException, means a serious problem, and that the original
            // exception is a ServerRuntimeException. 

            // Otherwise, assume Windchill could not be reached- 
            // - server not running, session expired,
            // system not directly callable, etc.

            Throwable cause = re.getCause();

            if (cause instanceof AuthenticationException) {
                System.out.println("Error: Invalid Windchill user or password.");
            } else {
                // Walks from the ServerRuntimeException down to its deepest cause; only a
                // WTIOException at the bottom is reported as a system error, and any other case,
                // including a cause that is not a ServerRuntimeException, is reported as a server
                // that cannot be reached.
                Throwable subCause = null;
                if (cause instanceof ServerRuntimeException) {
                    subCause = cause.getCause();
                    if (subCause != null) {
                        while (subCause.getCause() != null) {
                            subCause = subCause.getCause();
                        }
                    }
                }
                if (subCause instanceof WTIOException) {
                    System.out.println("Error: A system error has occurred. Contact your administrator.");
                } else {
                    System.out.println("Error: Unable to connect to the Windchill server. Contact your administrator to start Windchill before you retry.");
                }
            }

            System.exit(1);

        } catch (Exception e) {
            
            // Prints the cause when one exists, otherwise the exception's own localized message.
            System.out.println("Error: " + (e.getCause() != null ? e.getCause() : e.getLocalizedMessage()));
            System.exit(1);
        }
        
        System.out.println("UpdateSecurityLabels running with input file " + argMap.get(INPUTFILEPATH));

    } // main()
    

    /**
     * Entry point used by main; the map carries the validated input path, optional chunk size and
     * optional all-versions flag under the option constants as keys.
     */
    public static String[] doBatchUpdate(HashMap<String, String> map) throws Exception  {


        // run directly on the server, otherwise invoke the Server class through the method server
       String method = "doBatchUpdate";
       String classN = UpdateSecurityLabels.SERVER_CLASS;
       Class[] argTypes = {HashMap.class};
       Object[] args = {map};
       // Inside the server process the static Server method runs in the same JVM with no remote
       // hop.
       if (ServerFlag) {
           return Server.doBatchUpdate(map);
       } else {
           // The remote call names the method and class as strings, passes no target object
           // because Server.doBatchUpdate is static, and declares HashMap as the parameter type so
           // it matches the method's signature.
           return (String[])(String[])
                   RemoteMethodServer.getDefault().invoke(method, classN, null, argTypes, args);
       }
    }

    /**
     * Option names are shown in mixed case, but parseAndValidateArgs upper-cases each argument
     * before matching, so any letter case is accepted.
     */
    private static void printUsage() {

        StringBuffer buf = new StringBuffer();
        
        buf.append("Usage:\n");
        buf.append("      windchill wt.access.UpdateSecurityLabels -inputFilePath=< file path> " +
        "[-user=<user>] [-password=<password>] [-chunkSize=<integer>] [-allVersions] [-help]\n");
        buf.append("Options:\n");
        buf.append("      -inputFilePath=< file path>        Input file containing object identifiers and " +
                   "target security label values. Supported file types: .xls, .xlsx.\n");
        buf.append("      -user=<user name>                 Authorized Windchill user name.\n");
        buf.append("      -password=<user password>         Authorized Windchill user password.\n");
        buf.append("      -chunkSize=<integer>              Number of objects that can be processed in a single transaction. If not specified, the value will\n" +
                   "                                        be taken from the wt.access.UpdateSecurityLabels.chunkSize property.\n");
        buf.append("      -allVersions                      Set the specified security labels on all versions (only applies to iterated types).\n" );
        buf.append("      -help                             Display command usage information.\n");

        System.out.println(buf.toString());
    }

    /**
     * Check command line. Returns null if there is a problem.
     *
     */
    protected static HashMap<String,String> parseAndValidateArgs(String[] args) {
        
        // Errors are gathered in this flag instead of returning at once, so every bad argument is
        // printed before the usage text.
        boolean goodCommandLine = true;
        HashMap<String,String> argMap = null;
        
        if (args == null || args.length == 0) {
            goodCommandLine = false;

        } else {
            
            argMap = new HashMap<String, String>();
            RemoteMethodServer rms = null;
            String inputFilePath = null;
            
            for (int i = 0; i < args.length; i++) {
                if ( args[i].toUpperCase().startsWith(INPUTFILEPATH) ) {
                    // The value is everything after the first '='. With no '=' indexOf gives -1,
                    // so the whole argument becomes the value; a bare "-inputFilePath" then fails
                    // the extension check below.
                    inputFilePath =
                        args[i].substring(args[i].indexOf('=') + 1);
                    // The extension check ignores case, so "DATA.XLSX" is accepted and any other
                    // extension is rejected before the server is contacted.
                    if (!inputFilePath.toLowerCase().endsWith(".xls")  && !inputFilePath.toLowerCase().endsWith(".xlsx") ) {
                        System.out.println("Error: Invalid input file type: " + inputFilePath );
                        goodCommandLine = false;
                    } else {
                        argMap.put(INPUTFILEPATH, inputFilePath);
                    }
                } else if (args[i].toUpperCase().startsWith(USER)) {
                    String username =
                        args[i].substring(args[i].indexOf('=') + 1);
                    // User name and password are not stored in the map; they are set on the
                    // default RemoteMethodServer so the later remote call authenticates with them,
                    // and blank values are ignored.
                    if (username != null && !username.trim().isEmpty()) {
                        if (rms == null) {
                            rms = RemoteMethodServer.getDefault();
                        }
                        rms.setUserName(username);
                    }
                } else if (args[i].toUpperCase().startsWith(PASSWORD)) {
                    String password =
                        args[i].substring(args[i].indexOf('=') + 1);
                    if (password != null && !password.trim().isEmpty()) {
                        if (rms == null) {
                            rms = RemoteMethodServer.getDefault();
                        }
                        rms.setPassword(password);
                    }
                } else if (args[i].toUpperCase().startsWith(CHUNKSIZE)) {
                    try {
                        // For example "-chunkSize=0" and "-chunkSize=ten" both print the error; a
                        // valid value is kept as the original string and parsed again by Server.
                        String value =  args[i].substring(args[i].indexOf('=') + 1);
                        int chunkSize = Integer.parseInt(value);
                        if (chunkSize < 1) {
                            System.out.println("Error: The value of the chunkSize parameter or " +
                                "property must be an integer greater than 0.");
                            goodCommandLine = false;
                        } else {
                            argMap.put(CHUNKSIZE, value);
                        }
                    } catch(NumberFormatException nfe) {
                        System.out.println("Error: The value of the chunkSize parameter or " +
                            "property must be an integer greater than 0.");
                        goodCommandLine = false;
                    }
                } else if (args[i].toUpperCase().trim().equals(ALLVERSIONS)) {
                    // The flag takes no value and must equal "-allVersions" apart from case and
                    // surrounding spaces; it is stored as "true" for Boolean.parseBoolean on the
                    // server.
                    argMap.put(ALLVERSIONS, "true");
                } else {
                    System.out.println("Problem with command line argument: " + args[i]);
                    goodCommandLine = false;
                }
            }
            
            // an input file path must be specified
            if (inputFilePath == null || inputFilePath.isEmpty()) {
                // A path rejected for its extension still leaves inputFilePath non-null, so only
                // the file-type error prints, not this one as well.
                System.out.println("Error: Required parameter inputFilePath missing.");
                goodCommandLine = false;
            }
 
        }

        // Any error discards the partly built map, so callers see either a complete map or null.
        if (!goodCommandLine) {
            UpdateSecurityLabels.printUsage();
            argMap = null;
        }

        return argMap;
    } // end of parseAndValidateArgs(String[])
    
    protected SLUpdateResultCounts getTotalResultsCounter() {
        return totalResultsCounter;
    }

    protected String getNoChangeValue() {
        return noChangeValue;
    }
    
    /**
     * Builds one tab-separated header line: four fixed columns, then a target column and an "Old"
     * column per configured label in configuration order, so two labels give eight columns. Names
     * are localized in English whatever the server locale.
     */
    private String genReportLoggerHeaders() throws WTException {
        
        StringBuilder headers = new StringBuilder();

        // Start with hard-coded headers
        headers.append("Object Identifier\t");
        headers.append("Display Identity\t");
        headers.append("Status\t");
        headers.append("Message");

        // Add a set of headers for each configured security label in the
        // specified order. Add two columns for each security label header, the
        // first column will be for the desired security label value, and the
        // second column will be for an optional "old" value.
        for (String secLabel : slConfig.getSecurityLabels().keySet()) {
            headers.append("\t"
                + SecurityLabelsHelper.getLocalizedSecurityLabelName(
                secLabel, Locale.ENGLISH));
            headers.append("\t"
                + "Old "
                + SecurityLabelsHelper.getLocalizedSecurityLabelName(
                secLabel, Locale.ENGLISH));
        }

        return headers.toString();
    }

    protected static void authorizeParticipant() throws WTException {
             
        boolean authorized = true;
        final String ACCESS_RESOURCE = "wt.access.accessResource";
        final String UFID_RESOURCE = "wt.ufid.ufidResource";
        
        // The property holds a UFID for a single principal or a group; when it is missing or
        // blank, membership in the exchange container's administrators group is required instead.
        String authorizedParticipantDN = properties
            .getProperty("wt.access.UpdateSecurityLabels.authorizedParticipant");
        WTPrincipal validParticipant = null;
        WTPrincipal currentParticipant = SessionHelper.getPrincipal();

        if (authorizedParticipantDN == null
            || authorizedParticipantDN.trim().isEmpty()) {
            // If no value is specified for the authorized participant, only
            // Windchill system
            // administrators can run the utility.
            WTGroup sysAdmin = WTContainerHelper.service.getExchangeContainer()
                .getAdministrators();
            // validParticipant is kept even when authorization fails, because the rejection
            // message and log name it.
            authorized = sysAdmin.isMember(currentParticipant);
            validParticipant = sysAdmin;

        } else {
            // Participant values are specified using UFID. Get the
            // authorized
            // participant object from the UFID. If a valid participant cannot
            // be obtained, throw an exception.
            try {
                // A group grants access through the organization service's membership check, while
                // any other principal must equal the current one.
                validParticipant = UpdateSecurityLabelsHelper
                    .getPrincipalFromUfid(authorizedParticipantDN);
                if (validParticipant != null) {
                    if (validParticipant instanceof WTGroup) {
                        authorized = OrganizationServicesHelper.manager
                            .isMember((WTGroup) validParticipant,
                            currentParticipant);
                    } else {
                        authorized = validParticipant.equals(currentParticipant);
                    }
                } else {
                    // Both a lookup that returns no principal and one that throws end as a
                    // UfidException, which main reports as a configuration error.
                    throw new UfidException(UFID_RESOURCE,
                        "UFID_DATA_CORRUPTED_GENERIC", (Object[]) null);
                }
            } catch (WTException we) {
                MS_LOGGER
                    .error("The authorized participant configured in the wt.access.UpdateSecurityLabels.authorizedParticipant property is not valid or does not exist: "
                        + authorizedParticipantDN);
                throw new UfidException(we, UFID_RESOURCE,
                    "UFID_DATA_CORRUPTED_GENERIC", (Object[]) null);
            }
        }

        if (!authorized) {
            Object[] args = { currentParticipant.getUniqueDisplayIdentifier(),
                validParticipant.getUniqueDisplayIdentifier() };
            MS_LOGGER
                .error(currentParticipant.getDn()
                    + " is not authorized to run the wt.access.UpdateSecurityLabels command line utility."
                    + "The user must be an authorized participant configured in the "
                    + "wt.access.UpdateSecurityLabels.authorizedParticipant property."
                    + "Current authorized particpants: "
                    + validParticipant.getDn());

            WTMessage rejectedMessage = new WTMessage(ACCESS_RESOURCE,
                "NOT_AUTHORIZED_FOR_UPDATE_SECURITY_LABELS_TOOL", args);

            // An access event with ADMINISTRATIVE permission is emitted before throwing, so the
            // rejection is recorded even though the caller only sees the exception.
            AccessControlHelper.manager.emitAccessEvent(
                "NOT_AUTHORIZED", currentParticipant,
                AccessPermission.ADMINISTRATIVE, rejectedMessage);

            // main maps NotAuthorizedException from the remote cause to its authorization message.
            throw new NotAuthorizedException(null,
                ACCESS_RESOURCE,
                "19", (Object[]) null);
        }
    } // end of authorizeParticipant()
    
    /**
     * Edit path used by callers that already hold task objects: it processes them in chunks in the
     * current server context and returns the collected updates and conflicts instead of writing
     * counts to a report.
     */
    public EditSLsResults processTaskObjects( Collection<DefaultTaskObject> taskObjects, boolean allVersionsEditSLs) throws WTException {
        // Stored in the field because tryChunk and refreshAndLock read it from there rather than
        // from a parameter.
        this.allVersionsEditSLs = allVersionsEditSLs;
        if (taskObjects == null || taskObjects.isEmpty()) {
            MS_LOGGER.error("processTaskObjects called with null or empty taskObjects: " + taskObjects);
            throw new WTException(UpdateSecurityLabels.ACCESS_RESOURCE,
                    "24",
                    new Object[] { "taskObjects" });
        }
        
        if (MS_LOGGER.isDebugEnabled()) {
            MS_LOGGER.debug("processTaskObjects called with taskObjects.size(): " + taskObjects.size());
        }
        // Must be cleared before reading the chunk size, since getChunkSizePropertyValue(false)
        // checks the edit-specific property first.
        CLT_RUNNING = false;
        REPORT_LOGGER = UpdateSLsReportLogger.newUpdateSLsReportLogger(false);
        // Lookup order here: com.ptc.core.security.editSecurityLabels.chunkSize, then
        // wt.access.UpdateSecurityLabels.chunkSize, then 1000; an unparsable value gives 0 and
        // fails below.
        int chunkSize = UpdateSecurityLabels.getChunkSizePropertyValue(CLT_RUNNING);
        
        // We are not expecting a chunkSize of 0 from the UI, but just in case,
        // throw an exception if that happens here. In the CLT this error
        // checking occurs earlier.
        if (chunkSize <= 0) {
            throw new WTException(UpdateSecurityLabels.RESOURCE, "CHUNKSIZE_PROPERTY_VALUE_INVALID", (Object[]) null);
        }

        editSLsResults = new EditSLsResults();
        // The data source builds EditSLsUpdateChunk objects and records into the same results
        // object that processEditSLsChunk fills.
        EditSLsDataSource dataSource = new EditSLsDataSource(taskObjects,editSLsResults);
        // On this path a fatal error throws out of this call, so the code below runs only when
        // every chunk finished, whether with updates or with conflicts.
        processSLUpdateDataSource(dataSource, chunkSize,allVersionsEditSLs);
        // Any conflict makes the whole edit count as failed, and the list of updated objects is
        // emptied so the caller does not treat them as changed.
        if (!editSLsResults.editSLsSucceeded()) {
        	MS_LOGGER.trace("Edit SLs failed with conflicts.");
        	editSLsResults.clearUpdatedObjects();
        }
        else{
        	MS_LOGGER.trace("Edit SLs succeeded.");
        	if(allVersionsEditSLs){
        		//store the masters to table oids map in the transaction map and clear the conflict tracking information
        		Map map = editSLsResults.getMasterIdsToTableObjectIdsMap();
        		if(map != null && !map.isEmpty()){
        			try{
        				// The master-to-object map goes into the shared transaction map when the
        				// current transaction is shared and into the global map otherwise, under
        				// the key EDIT_SLS_MASTERS_TO_OIDS; failure to store it is only traced and
        				// does not fail the edit.
        				boolean inShare = Transaction.getCurrentTransaction() != null && Transaction.getCurrentTransaction().isShared();
        				Map transactionMap =  inShare ? Transaction.getSharedMap() : Transaction.getGlobalMap();
        				if(transactionMap != null){
                    		transactionMap.put("EDIT_SLS_MASTERS_TO_OIDS", map);
                    	}
                	} catch(WTException we){
                		MS_LOGGER.trace("Failed to add EDIT_SLS_MASTERS_TO_OIDS_MAP to TransactionMap with exception: " + we);
                	}
        			// Conflict tracking is cleared only when a master map was found and handed to
        			// the transaction map.
        			editSLsResults.clearConflictTrackingInformationMap();
        		}
        	}
        }
        return editSLsResults;
    }

    /**
     * Process the passed-in {@link SLUpdateDataSource} object
     *
     * @throws WTException Thrown if this method cannot complete successfully
     */

    protected void processSLUpdateDataSource(SLUpdateDataSource dataSource, int chunkSize, boolean allVersionsEditSLs) throws WTException {
        // Drives both modes: pulls chunks from the data source and sends each to the edit or
        // command-line chunk handler chosen by CLT_RUNNING.
        if (MS_LOGGER.isTraceEnabled()) { 
            MS_LOGGER.trace("CLT is running: " + CLT_RUNNING);
        }
      
        long start = System.currentTimeMillis();
		if (MS_LOGGER.isTraceEnabled()) {
            MS_LOGGER.trace("using chunkSize of: " + chunkSize);
        }
        
        // Starts at 1 and is bumped after each chunk, so the trace after the first chunk already
        // reports 2.
        int transactionCnt = 1;
        SLUpdateChunk chunk = null;

            // An empty chunk, not null, ends the loop; the data source is expected to return one
            // when its rows are used up.
            while (!(chunk = dataSource.getNextSLUpdateChunk(chunkSize, allVersionsEditSLs)).isEmpty()) {
                if (MS_LOGGER.isTraceEnabled()) { 
                    MS_LOGGER.trace(" calling processChunk." + " Transaction: " + transactionCnt + 
                    " rowCount=" + chunk.getRowCount() + ", objectCount=" + chunk.getTotalObjectCount());
                }
                // processEditSLsChunk already throws on any exception; this check also stops the
                // edit when a fatal error was recorded while the chunk still returned normally.
                if (!CLT_RUNNING) {
                    processEditSLsChunk((EditSLsUpdateChunk)chunk);
                    if(fatalException != null){
                    	throw new WTException(fatalException);
                    }
                }
                else{
	                // In command-line mode a fatal error stops reading further chunks but returns
	                // normally, so Server still writes the summary and reports the error.
	                processCLTChunk((CLTUpdateChunk)chunk);
	    
	                if (fatalException != null) {
	                    break;
	                }
                }

                transactionCnt++;
                if (MS_LOGGER.isTraceEnabled()) { 
                    MS_LOGGER.trace("Done with chunk! Number of full transactions completed: " + transactionCnt);
                }
            }
            
            if (MS_LOGGER.isTraceEnabled()) { 
                MS_LOGGER.trace("Done with spreadsheet input!");
        }
        // The row count comes from the totals counter, which the data source is given in the
        // command-line run.
        if (PERFORMANCE_LOGGER.isDebugEnabled() ) {
            long finish = System.currentTimeMillis();
            long deltaTime = finish - start;
            StringBuilder builder = new StringBuilder();
            builder.append("processSpreadsheet: Time spent for " + totalResultsCounter.getDataSourceCount() 
                + " rows in data source =");
            builder.append(String.valueOf(deltaTime));
            builder.append(" ms");
            PERFORMANCE_LOGGER.debug(builder.toString());
        }
    } // end of processSLUpdateDataSource(SLUpdateDataSource, int, boolean)

    /**
     * Edit-path handler with no retry or splitting: one attempt, and any throwable is wrapped and
     * ends the whole edit. Results are merged only after tryChunk returns, which includes the case
     * where it recorded authorization conflicts.
     */
    protected void processEditSLsChunk(EditSLsUpdateChunk chunk) throws WTException { 
        
        // Guard only: the loop in processSLUpdateDataSource stops on an empty chunk before calling
        // here.
        if (chunk.isEmpty()) {
            // safety check and return
            MS_LOGGER.error("UpdateSecurityLabels.processEditSLsChunk() called with empty SLUpdateChunk");
            return;
        }
       
        try {
            tryChunk(chunk);
            editSLsResults.addUpdatedObjectsAndConflicts(chunk.getChunkResults());
            
        } catch (Throwable e) {
            MS_LOGGER.error("Terminating UpdateSecurityLabels following fatal exception in " +
                            "processEditSLsChunk(): " + e.getLocalizedMessage());
            throw new WTException(e);
        }

    } // end of processEditSLsChunk(EditSLsUpdateChunk)
    
    
    
    /**
     * Command-line handler: retries the whole chunk up to maxRetryCount + 1 times, then splits it
     * into subchunks, and finally reports a single-row chunk as failed. Counts and report rows are
     * added only after an attempt succeeds or the rows are declared failed, so no row is counted
     * twice.
     */
    protected void processCLTChunk(CLTUpdateChunk chunk) throws WTException { 
        
        boolean success = false;
        int retryCount = 0;
        Throwable lastException = null;
    
        while (!success) {
            // The counter is compared before it is incremented: with maxRetryCount 1, values 0 and
            // 1 pass and 2 stops, giving two attempts.
            if (retryCount++ <= maxRetryCount) {
                try { 
                    lastException = null; 
                    // An empty chunk counts as success with nothing to do;
                    // OwnerLosingAccessException handling can remove every row before a retry.
                    if (!chunk.isEmpty()) {
                        tryChunk(chunk);
                        totalResultsCounter.incrementAllCounts(chunk.getResultsCounter());
                        logCLTReportOutput(chunk);
                    }
                    success = true; // No exceptions, job done.
                } catch (Throwable e) {
                    // Unwrapping lets a wrapped OwnerLosingAccessException be recognised below.
                    lastException = getExceptionCause(e);
                    // tryChunk may have set fatalException during this attempt; if it did, no
                    // retry is made.
                    if (fatalException == null) {
                        MS_LOGGER.error("Attempting recovery following exception in processChunk(): " + 
                                        e.getLocalizedMessage());
                        // The rows behind the objects whose owners would lose access are reported
                        // as failures and removed from the chunk, so the next attempt retries only
                        // the remaining rows.
                        if (lastException instanceof OwnerLosingAccessException) {
                            processInaccessibleOwnedObjects(chunk,
                                ((OwnerLosingAccessException)lastException).getObjectIdentifiers(),
                                lastException);
                        }
                    } else {
                        MS_LOGGER.error("Terminating UpdateSecurityLabels following fatal exception in " + 
                                         "processChunk(): " + e.getLocalizedMessage());
                        break;
                    }
                } // end of try-catch
            } else {
                break; // no more retries
            }
        } // end of while
        
        
        if (!success) {

            // This code will be reached if no updates were able to be applied
            // for this chunk, none of the objects can be processed individually
            // (i.e. a fatal error has occurred), or no updates were able to be
            // applied for the individual unit chunk

            if (lastException instanceof ConnectionLostException) {
                // A connection loss that outlasted every attempt is made fatal here, even though a
                // recovered one is not fatal inside tryChunk.
                fatalException = lastException;
            }
            if (fatalException != null) {
                // Nothing more to do- we cannot process individual units
                // because a fatal error has occurred.
                return;
            }
            
            // A chunk with several rows is split to isolate the failing rows; if splitting hits
            // too many consecutive failures, the last chunk-level exception becomes fatal.
            if (chunk.getRowCount() > 1) {

                // No updates were able to be applied for this chunk, but the chunk
                // has more than one unit in it and we haven't experienced a fatal error,
                // so process each unit individually.
                if (MS_LOGGER.isDebugEnabled()) {
                    MS_LOGGER.debug("Executing processChunkAsUnits().");
                }
                if (!processCLTChunkAsUnits(chunk)) {
                    fatalException = lastException;
                }
            } else {
                // This chunk had only one unit in it
                reportAllFailed(chunk);
                // A single-row chunk cannot be split further, so its objects are reported as
                // failed, counted and logged directly.
                totalResultsCounter.incrementAllCounts(chunk.getResultsCounter());
                logCLTReportOutput(chunk);
            }
        }

    } // end of processCLTChunk(CLTUpdateChunk)
    
    
    /**
     * Writes each report row of the chunk to the report logger.
     */
    protected void logCLTReportOutput(SLUpdateChunk chunk) {
        try {
            for (AttributeList row : chunk.getReportOutput()) {
                // With trace enabled each row's Status decides the level, Failure rows at error
                // and others at trace; without trace every row is written at error, and success
                // rows are only produced when trace is on (see tryChunk).
                if (REPORT_LOGGER.isTraceEnabled()) {
                    // Log a successful event if trace is turned on. Otherwise, leave
                    // successes out of the output report.
                    for (Object o : row) {
                        Attribute att = (Attribute) o;
                        if ("Status".equals(att.getName())) {
                            if ("Failure".equals(att.getValue())) {
                                REPORT_LOGGER.error(row);
                            } else {
                                REPORT_LOGGER.trace(row);
                            }
                            break;
                        }
                    }
                } else {
                    REPORT_LOGGER.error(row);
                }
            }
        } catch (WTRuntimeException e) {
            // A runtime failure while writing the report becomes fatal, because a run that cannot
            // record its outcome must stop; Server checks for UpdateSLsReportAppenderException to
            // log the counts elsewhere.
            fatalException = getExceptionCause(e);
            MS_LOGGER.error(fatalException.getMessage());
            fatalException.printStackTrace();
        }

    }

   /**
    *
    * Returns true if all subchunks were executed without fatal errors.
    * @param chunk - A SLUpdateChunk object that previously failed an attempt
    * to apply updates on a transaction.
    *
    * @return boolean
    *
    * @exception WTException
    *
    *
    */
    protected boolean processCLTChunkAsUnits(CLTUpdateChunk chunk) throws WTException { 


        // Work list of subchunks still to try: the chunk itself plus the part returned by
        // divideChunk.
        List<SLUpdateChunk> subchunkList = new LinkedList<SLUpdateChunk>();
        // Counts failures in a row across subchunks and rounds, reset only by a success; with the
        // default limit of 6 the seventh failure in a row ends the split.
        int consecutiveFailures = 0;
        subchunkList.add(chunk);
        subchunkList.add(chunk.divideChunk());

        while (fatalException == null && !subchunkList.isEmpty() ) {
            if (MS_LOGGER.isDebugEnabled()) {
                MS_LOGGER.debug("trying " + subchunkList.size() + " subchunks.");
            }

            // The inner loop also stops as soon as any subchunk records a fatal error.
            for (Iterator<SLUpdateChunk> it = subchunkList.iterator(); fatalException == null && it.hasNext(); ) {

                Throwable exception = null;
                SLUpdateChunk subchunk = it.next();
                try {
                    tryChunk(subchunk);
                    // Successful subchunks leave the list at once, so only failed ones are divided
                    // in the next round.
                    it.remove();
                    consecutiveFailures = 0;
                    if (MS_LOGGER.isDebugEnabled()) {
                        MS_LOGGER.debug("subchunk succeeded.");
                    }
                    totalResultsCounter.incrementAllCounts(subchunk.getResultsCounter());
                    logCLTReportOutput(subchunk);

                } catch (Throwable e) {
                    exception = e;
                    consecutiveFailures++;
                    if (MS_LOGGER.isDebugEnabled()) {
                        MS_LOGGER.debug("subchunk failed. Consecutive failures=" + consecutiveFailures);
                    }
                    // Log appropriate failure event
                    if (subchunk.getRowCount() < 2) {
                        // A failed subchunk of fewer than two rows cannot be narrowed further, so
                        // it is reported failed and dropped; this is what lets the list empty out,
                        // since larger failures are divided.
                        reportAllFailed(subchunk);
                        totalResultsCounter.incrementAllCounts(subchunk.getResultsCounter());
                        logCLTReportOutput(subchunk);
                        it.remove(); // already logged failure, no need to divide this chunk
                    }
                } // end of try-catch

                // exception is non-null here: the count can only exceed the limit right after an
                // increment in the catch of this iteration, as a success resets it to 0.
                if (consecutiveFailures > consecutiveFailLimit) {
                    MS_LOGGER.error("consecutiveFailures=" + consecutiveFailures + ", returning false. cause= " +
                                    exception.getLocalizedMessage());
                    return false;
                }

            }

            if (subchunkList.size() == 0) {
                if (MS_LOGGER.isDebugEnabled()) {
                    MS_LOGGER.debug("All subchunks completed!");
                }
                return true;
            } else {
                // some subchunks failed, divide each of them and retry
                List<SLUpdateChunk> bigSubchunkList = new ArrayList<SLUpdateChunk>(subchunkList.size());
                // Each remaining subchunk is divided once and the returned parts appended, so
                // three failed subchunks become six in the next round.
                for (SLUpdateChunk subchunk : subchunkList) {
                    bigSubchunkList.add(subchunk.divideChunk());
                }
                subchunkList.addAll(bigSubchunkList);
                if (MS_LOGGER.isDebugEnabled()) {
                    MS_LOGGER.debug(subchunkList.size() + " subchunks after dividing.");
                }
            }

        } // end of loop

        // Reached only when a fatal error ended the loop; returning true keeps the caller from
        // overwriting fatalException, which the chunk loop then sees and stops.
        return true;

    } // end of processCLTChunkAsUnits(CLTUpdateChunk)


    /**
     * Classifies errors raised while persisting or committing. In command-line mode only an error
     * this method calls fatal stops the run; retryable errors leave the chunk to retry or
     * splitting.
     */
    protected boolean isFatalException(Throwable e) {
        
        if (CLT_RUNNING) {
            // criteria for all project CLTs and the DCC
            if (e instanceof OwnerLosingAccessException) {
                // This exception is from moving objects but
                // its basically an AccessControlException
                // so it must be special cased.
                return false;
            } else if (e instanceof AccessControlException) {
                return true;
           } else if (e instanceof WTInvalidParameterException) {
                return true;
           } else if (e instanceof ConnectionLostException && !((ConnectionLostException)e).isRecovered()) {
               return true;
           }
            // Ordinary WT exceptions not matched above are retryable, so retries and splitting can
            // isolate a bad row; any other throwable, such as an Error, is fatal.
            if ((e instanceof WTException) || (e instanceof WTRuntimeException)) {
                return false;
            }
            return true;
        } else {
            // On the edit path every error after persisting stops the edit.
            return true;
        }
    }
    
    /**
     * Classifies errors raised while building, refreshing, reading or setting labels, before the
     * update is persisted.
     */
    protected boolean isFatalBeforePersisting(Throwable e) {
        
        if (CLT_RUNNING) {
               // Deadlocks and recovered connection losses are worth a retry; every other error at
               // this stage ends a command-line run.
               if (e instanceof DeadlockDetectedException) {
                  return false;
               } else if (e instanceof ConnectionLostException) {
                  if (!((ConnectionLostException)e).isRecovered()) {
                      return true;
                  } else {
                      return false;
                  }
               }
               // All other types of database exceptions are not actionable
               // for this utility.
               // Everything else is considered fatal.
               return true;
         } else {
            // On the edit path only an authorization failure is non-fatal, because tryChunk turns
            // it into conflicts instead of failing.
            if( e instanceof NotAuthorizedException ){
                 return false;
            }
            return true;
        }
    }
    
    /**
     * Discards any report rows and counts left by failed attempts, then marks every object in the
     * chunk's current update set as failed, so each object is reported once.
     */
    protected void reportAllFailed(SLUpdateChunk chunk) throws WTException {   
        chunk.getReportOutput().clear();
        chunk.clearSummaryCounts();
        chunk.reportFailures(chunk.getObjectsToUpdate());
    }

    /**
     * Applies one chunk in one transaction. The finally block rolls back unless t was set to null
     * right after a commit, so every return or throw before a commit undoes the chunk's changes.
     */
    protected void tryChunk(SLUpdateChunk chunk) throws WTException, WTPropertyVetoException {
        
        Transaction t = new Transaction();
        
        try {
            t.start();
            // Clears data from earlier attempts so a retry or subchunk starts from the rows alone.
            chunk.clearProcessingData();
            WTKeyedMap newSLValues = null;
            WTHashSet objectsToUpdateCollection = null;
            
            WTSet oneOffObjectsAfterSentToPDM;
            
            try {  
                // Order matters: the full object set, including all versions, is built first, then
                // refreshed and locked, which can drop deleted objects; only the locked survivors
                // get their labels read and changed.
                objectsToUpdateCollection = buildObjectsToUpdateCollection(chunk);
                refreshAndLock(objectsToUpdateCollection,chunk);
                // When every object was dropped by refresh, failures were already recorded by
                // refreshAndLock, and the empty transaction is committed to end it cleanly.
                if (objectsToUpdateCollection.isEmpty()) {
                    t.commit();
                    t = null;
                    return;
                }
                // Existing values are read after locking so the comparison in
                // buildNewSLValuesForChunk cannot race with other updates to these objects.
                chunk.setExistingSLValues(AccessControlHelper.manager.getSecurityLabels(objectsToUpdateCollection));
                // Besides building the map, this removes unchanged and disabled-value objects from
                // the update set and records them in the chunk.
                newSLValues = buildNewSLValuesForChunk(chunk);
                if (!newSLValues.isEmpty()) {
                    // On the edit path with all versions, one-off versions that were sent to PDM
                    // are split out and set with access enforcement turned off; everything else
                    // uses the normal call.
                    if (!CLT_RUNNING && allVersionsEditSLs) {
                        // Objects that are one-off versions after being sent to PDM get their
                        // security labels set with access enforcement disabled.
                        oneOffObjectsAfterSentToPDM = SandboxHelper.getOneOffObjectsAfterSentToPDM(objectsToUpdateCollection);

                        // If no objects found after sent to PDM, call the setSecurityLabels method on all objects with the newSLValues map.
                        if (oneOffObjectsAfterSentToPDM.isEmpty()) {
                            AccessControlServerHelper.manager.setSecurityLabels(newSLValues, false);
                        } else {
                            // The full map is copied, then each one-off object is moved from the
                            // copy into its own map, so the two maps together hold every entry
                            // exactly once.
                            WTKeyedMap notOneOffSLValues = new WTKeyedHashMap();
                            WTKeyedMap oneOffSLValues = new WTKeyedHashMap();

                            notOneOffSLValues.putAll(newSLValues);
                            for (Object oneOffObject : oneOffObjectsAfterSentToPDM) {
                                notOneOffSLValues.remove(oneOffObject);
                                oneOffSLValues.put(oneOffObject, newSLValues.get(oneOffObject));
                            }

                            AccessControlServerHelper.manager.setSecurityLabels(notOneOffSLValues, false);

                            // setAccessEnforced returns the previous state, which the finally
                            // block restores even when setting the one-off labels throws.
                            boolean isAccessEnforcementEnabled = SessionServerHelper.manager.setAccessEnforced(false);
                            try {
                                AccessControlServerHelper.manager.setSecurityLabels(oneOffSLValues, false);
                            } finally {
                                SessionServerHelper.manager.setAccessEnforced(isAccessEnforcementEnabled);
                            }
                        }
                    }
                    else{
                        AccessControlServerHelper.manager.setSecurityLabels(newSLValues, false);
                    }
                } 
            } catch (WTException e) {
                // The cause, unwrapped only for an OwnerLosingAccessException, decides whether the
                // error is fatal before any persist has run.
                Throwable cause = getExceptionCause(e);
                if (isFatalBeforePersisting(cause)) {
                    fatalException = e;
                }

                // On the edit path an authorization failure naming objects becomes a
                // NOT_AUTHORIZED conflict and returns without commit, so the finally block rolls
                // back the whole chunk.
                if (!CLT_RUNNING && cause instanceof NotAuthorizedException) {
                    if(((NotAuthorizedException)cause).getObjectIdentifiers() != null &&
                       ((NotAuthorizedException)cause).getObjectIdentifiers().size()>0){
                        //handle the situation that certain objects cannot be edited due to access control
                        if(allVersionsEditSLs){
                            // Objects named in the exception may be versions; each is mapped to
                            // the master oid of its input row so the conflict is reported against
                            // what the caller passed in.
                            Iterator<ObjectIdentifier> iter = ((NotAuthorizedException)cause).getObjectIdentifiers().queryKeyIterator();
                            WTHashSet conflictedOids = new WTHashSet();
                            while(iter.hasNext()){//store off the master oid of the conflicted objects so it shows up properly in possible conflicts
                                ObjectIdentifier exceptionOId = iter.next();
                                if(chunk.isOidFromInputDataSource(exceptionOId)){
                                    //it is the master (the exception is for direct edit, not an inherited edit) so it can be added
                                    conflictedOids.add(exceptionOId);
                                }
                                else{
                                    //get master for the version oid
                                    SLUpdateRow row = chunk.getRowForVersionOid(exceptionOId);
                                    if(row != null){
                                       conflictedOids.add(row.getOid());    
                                    }
                                    else{
                                        //Should never get here
                                        if(MS_LOGGER.isDebugEnabled()) {
                                            MS_LOGGER.debug("Not Authorized exception occurred for oid: " + exceptionOId + "; no row was found for the oid");
                                        }
                                    }
                                }
                            }
                            chunk.addConflict(IXBConflictType.NOT_AUTHORIZED, conflictedOids);
                            return;
                        }
                        else{
                            chunk.addConflict(IXBConflictType.NOT_AUTHORIZED, ((NotAuthorizedException)cause).getObjectIdentifiers());
                            return;
                        }
                    }
                }

                // Anything not turned into a conflict goes back to the chunk handler, possibly
                // with fatalException already set.
                throw e;
            } catch (WTRuntimeException e) {

                // Runtime errors are classified the same way and always rethrown.
                if ( isFatalBeforePersisting(getExceptionCause(e))) {
                    fatalException = e;
                }
                throw e;
            }
                
            try {
                
                // Only objects with changed values, the keys of the map, are persisted.
                if (!newSLValues.isEmpty()) {
                    PersistenceServerHelper.manager.update((WTCollection) newSLValues.keySet(), false);
                } else if (MS_LOGGER.isTraceEnabled()) {
                    MS_LOGGER.trace("No updates needed for chunk which had " + chunk.getRowCount() + " objects!");
                }
                t.commit();
                t = null;
                if (MS_LOGGER.isTraceEnabled()) {
                    MS_LOGGER.trace("Done processing chunk- " + newSLValues.size() + " objects updated.");
                }
                // Counts and updated objects are recorded only after a successful commit, so a
                // failed commit leaves the chunk's results untouched for the retry.
                chunk.incrementSuccessCount(newSLValues.size());
                chunk.addUpdatedObjects((WTCollection) newSLValues.keySet());
                // Success rows are produced only when the report logger traces; otherwise the
                // report holds failures and messages only.
                if (REPORT_LOGGER.isTraceEnabled()) {
                    chunk.reportAllSucceeded();
                }
                
            } catch (WTException e) {
                // Errors at persist or commit use the after-persist rules, under which most WT
                // exceptions stay retryable in command-line mode.
                if (isFatalException(getExceptionCause(e))) {
                    fatalException = e;
                }
                throw e;
            } catch (WTRuntimeException e) {
                if (isFatalException(getExceptionCause(e))) {
                    fatalException = e;
                }
                throw e;
            }
        } finally {
            if (t != null) {
                if (MS_LOGGER.isDebugEnabled()) {
                    MS_LOGGER.debug("Rolling back transaction.");
                }
                t.rollback();
            }
        }
    } // end of tryChunk(SLUpdateChunk)
    
    
    /**
     * Builds the object-to-changes map for the locked objects, one inner map of label to new value
     * per object. Objects without changes are counted as no change and objects asking for a
     * disabled value are counted as failures, and both are removed from the update set.
     */
    protected WTKeyedMap buildNewSLValuesForChunk(SLUpdateChunk chunk) throws WTException {
        boolean disableFound;
        WTKeyedMap keyedMap = new WTKeyedHashMap();
        // The map is attached to the chunk before it is filled, so the chunk holds the same map
        // this method returns.
        chunk.setNewSLValues(keyedMap);
        Iterator<Persistable> iter = chunk.getObjectsToUpdate().persistableIterator();
        WTKeyedMap existingSLValues = chunk.getExistingSLValues();
        while(iter.hasNext()){
            disableFound=false;
            Persistable pers = iter.next();
            // An object with no matching row is skipped: it stays in the update set but gets no
            // map entry, so it is neither updated nor counted.
            SLUpdateRow row = chunk.getRowForVersionOid(pers.getPersistInfo().getObjectIdentifier());
            if (row != null) {
            	Map<String,String> keyValuePairs = new HashMap<String,String>();
            	Map<String,String> rowSLValues = row.getSecurityLabels();
            	// Values read by tryChunk for the whole set, keyed by object.
            	Map<String,String> existingSLMapForObject = (Map<String,String>)existingSLValues.get(pers);
            	StringBuilder disabledCombinationsForError= null;
            	for (String label : rowSLValues.keySet()) {
            		String rowLabelValue = rowSLValues.get(label);
            		String existingLabelValue = existingSLMapForObject.get(label);

            		// A null row value means no change was asked for that label. Example: row
            		// {A=X, B=null} against existing {A=X, B=Y} gives no pairs, so the object is a
            		// No Change.
            		if ( rowLabelValue != null ) {
            			if (!rowLabelValue.equals(existingLabelValue)) { 
            				// the row has an SL change and it is different from the current value
            				if (CLT_RUNNING && UpdateSecurityLabelsHelper.isValueDisabled(label, rowLabelValue) ) {
            					// The disabled check runs only in command-line mode and only for
            					// values that would actually change, so keeping an already-set
            					// disabled value is not a failure.
            					disableFound = true;
            					if(disabledCombinationsForError==null){//first error found for object, as only report each object once we can start the message here
            						disabledCombinationsForError = new StringBuilder("");
            					} else{
            						disabledCombinationsForError.append(", ");
            					}
            					disabledCombinationsForError.append(SecurityLabelsHelper.getLocalizedSecurityLabelName(label, Locale.ENGLISH));

            					disabledCombinationsForError.append(" = ");
            					// Custom labels show the raw value, while standard labels get an
            					// English localized value, giving messages such as "Label1 =
            					// Value1, Label2 = Value2".
            					if(!wt.access.configuration.SecurityLabelsHelper.isCustomLabel(label)) {
            						disabledCombinationsForError.append(
            								SecurityLabelsHelper.getLocalizedSecurityLabelValue(label, rowLabelValue, Locale.ENGLISH));
            					}
            					else{
            						disabledCombinationsForError.append(rowLabelValue);
            					}
            				}
            				else{                            
            					keyValuePairs.put(label, rowLabelValue);
            				}
            			}
            		}
            	}
            	// One disabled value fails the whole object even when its other labels could
            	// change, and the object is counted and reported once.
            	if (disableFound) { // skip and report this object because one or more of the labels/values has been disabled
            		chunk.incrementFailureCount(1);
            		chunk.addDisabledLabelsToReport(pers, "Failure", 
            				"The security labels of the object cannot be set to the target values because the labels or label values have been disabled:" + disabledCombinationsForError.toString());
            		iter.remove();
            		continue;
            	} else if ( !keyValuePairs.isEmpty() ) {
            		keyedMap.put((Persistable)pers,keyValuePairs);
            	} else {
            		// no change for row
            		chunk.incrementNoChangeCount(1);
            		// No-change rows are reported only when trace is on, matching the success
            		// rows.
            		if (REPORT_LOGGER.isTraceEnabled()) {
            			chunk.addNoChangesToReport(pers, "No Change",existingSLMapForObject);

            		}
            		iter.remove();
            	}
            }
        }
        return keyedMap;
    }
    
    /**
     * Collects the objects one attempt will lock and update: each row's object, plus, in
     * all-versions mode, every version of iterated objects. It also resets the chunk's update set
     * and change map, so every attempt rebuilds them from the rows.
     */
    protected WTHashSet buildObjectsToUpdateCollection(SLUpdateChunk chunk) throws WTException{

        WTHashSet retVal = new WTHashSet();
        chunk.setObjectsToUpdate(retVal);
        chunk.setNewSLValues(new WTKeyedHashMap());
        Set<ObjectIdentifier> oids = new HashSet<ObjectIdentifier>();
        int chunkRowCount = chunk.getRowCount();
        for (int i = 0 ; i< chunkRowCount; i++) {
            SLUpdateRow row = chunk.getRow(i);
            ObjectIdentifier currentOid = row.getOid();
            retVal.add(currentOid);
            // Iterated objects are gathered into one set so their versions are looked up in a
            // single batched call.
            if(chunk.isAllVersions() && row.isIteratedObject()){ //need to get all versions of the object
                oids.add(currentOid);
            }
        }
        Map<ObjectIdentifier,AllVersionsHelper.AllVersionsResult> allVersionsResult;
        if(!oids.isEmpty()){
            allVersionsResult = AllVersionsHelper.getAllVersionOids(oids);
            for(ObjectIdentifier masterOid : allVersionsResult.keySet()){
                //add each object for all versions to the objectsToUpdate collection- note that this is not being added to the "chunk" yet
                AllVersionsHelper.AllVersionsResult result = allVersionsResult.get(masterOid);
                 if(result != null){
                   Set<ObjectIdentifier> versionOids = result.getVersionOidsForMaster();
                   retVal.addAll(versionOids);
                   // build the map of versionoids to row oid  
                   for(ObjectIdentifier versionOid: versionOids) {
                       // Maps each version back to its master so buildNewSLValuesForChunk,
                       // tryChunk and processInaccessibleOwnedObjects can find the input row from
                       // a version oid.
                       chunk.addVersionOid(versionOid, result.getMasterOid());
                   }
                }
                else{//should never get here
                    // Without a lookup result the master is still updated on its own.
                    retVal.add(masterOid);
                }
            }
        }
        return retVal;
    } // end of buildObjectsToUpdateCollection(SLUpdateChunk)
    
    /**
     * Handles objects whose owners would lose access. Each affected row is reported as failed for
     * every object it covers, counted and logged at once, and then removed from the chunk, so the
     * retry in processCLTChunk works only on the other rows.
     */
    public void processInaccessibleOwnedObjects(SLUpdateChunk chunk, WTHashSet failedOids, Throwable lastException ) throws WTException {

        // Output from the failed attempt is dropped first, because all the report rows for this
        // case are rebuilt below.
        chunk.getReportOutput().clear();
        chunk.clearSummaryCounts();
        //report failure by parent
        //all failure objects are part of the master entry to report
        HashSet<SLUpdateRow> rows = new HashSet<SLUpdateRow>();
        
        //get rows for the failures oids so that we can just report those all versions objects.
        Iterator<WTReference> iter = failedOids.referenceIterator();
        // Rows are gathered in a set, so a row with several failing versions is reported only
        // once.
        while(iter.hasNext()){
            ObjectIdentifier oid = (ObjectIdentifier)iter.next().getKey();
            rows.add(chunk.getRowForVersionOid(oid));
        }
        
        // Every object of the row fails, including versions that could have been updated, because
        // the row's values apply to all of them together.
        for (SLUpdateRow row : rows) {
            //report all versions objects based on the row - some succeeded but all are being reported as failures
            Iterator<Persistable> persistables = chunk.getObjectsForRow(row).persistableIterator();
            while(persistables.hasNext()){
                Persistable per = persistables.next();

                AttributeList resultAttributes = new AttributeList();
                ObjectIdentifier oid = per.getPersistInfo().getObjectIdentifier();
                resultAttributes.add(new Attribute("Object Identifier", (oid)));
                resultAttributes.add(new Attribute("Display Identity", IdentityFactory.getDisplayIdentity(per)));
                
                //get localized exception
                String[] messageForm = lastException.getLocalizedMessage().split(":");
                // The message is reused from its colon-separated parts: "A: B. Reason: detail"
                // gives "Reason" (from two characters after the first period of the second part),
                // then ":", then " detail".
                if(failedOids.contains(per)){
                    resultAttributes.add(new Attribute("Status", "Failure"));
                    resultAttributes.add(new Attribute("Message", messageForm[1].substring(messageForm[1].indexOf(".") + 2)+":"+messageForm[2]));  
                }
                else{
                    // Versions that did not fail themselves get an explanatory message plus the
                    // detail part of the exception.
                    resultAttributes.add(new Attribute("Status", "Failure"));
                    resultAttributes.add(new Attribute("Message", 
                            "A security label value could not be set for this version of the object because one or more versions of the object are in a personal folder or workspace and the value would restrict the owner's access rights: " + messageForm[2]));
                }
                chunk.addReportOutput(resultAttributes);
                chunk.incrementFailureCount(1);
            }
            chunk.removeRow(row);
        }
        
        //log
        totalResultsCounter.incrementAllCounts(chunk.getResultsCounter());
        // These counts and rows are logged here, then cleared, so the later success of the retried
        // chunk does not count them again.
        logCLTReportOutput(chunk);
        chunk.clearSummaryCounts();
        chunk.getReportOutput().clear();
       
    } // end of processInaccessibleOwnedObjects(SLUpdateChunk, WTHashSet, Throwable)
    
    /**
     * Unwraps only in two cases: a WTRuntimeException yields its nested throwable when it has one,
     * and a WTException yields its nested throwable only when that is an
     * OwnerLosingAccessException. Everything else, including other wrapped causes of a
     * WTException, comes back unchanged.
     */
    public static Throwable getExceptionCause(Throwable e) {
        
        Throwable cause = null;
        if (e instanceof WTRuntimeException) {
            cause = ((WTRuntimeException)e).getNestedThrowable();
            if (cause != null) {
                return cause;
            }
        } else if (e instanceof WTException) {
            cause = ((WTException)e).getNestedThrowable();
            if (cause instanceof OwnerLosingAccessException) {
                return cause;
            }
        }
        // Returning the original lets callers classify a WTException by its own type.
        return e;
    }


    /**
     * Refreshes and locks the update set in place, then reports the objects the refresh dropped.
     */
    protected void refreshAndLock(WTSet objectsToUpdate,SLUpdateChunk chunk) throws WTException, WTPropertyVetoException {

        // The copy is taken before refresh, because refresh may remove objects from the set and
        // the missing ones must still be identified.
        WTSet objectsSnapShot = new WTHashSet(objectsToUpdate);
        RefreshSpec refreshSpec = new RefreshSpec();
        try {
            // The spec locks each object and bypasses access checks during the refresh; delete and
            // stale handling are set by numeric codes.
            refreshSpec.setDeleteAction(1);
            refreshSpec.setLock(true);
            refreshSpec.setDisableAccess(true);
            refreshSpec.setStaleAction(8);
            refreshObjectSet(objectsToUpdate,refreshSpec);

        } catch (WTPropertyVetoException wtpve) {
            // A spec that cannot be configured is treated as fatal, since no chunk could be
            // refreshed.
            fatalException = wtpve;
            throw wtpve;
        }
        //don't know which ones have failed so go back through our snapshot object identifier iterator
        if(objectsToUpdate.size() < objectsSnapShot.size()){//only check when the refresh dropped objects
            // Compared by oid against the snapshot, because the refreshed set does not say which
            // objects it dropped.
            Iterator<ObjectIdentifier> iter = objectsSnapShot.queryKeyIterator();
            while(iter.hasNext()){
                ObjectIdentifier oid = iter.next();
                if(!objectsToUpdate.contains((oid))){
                    // In command-line mode each missing object is counted and reported as a
                    // failure, and the rest of the chunk continues.
                    if(CLT_RUNNING){
                        chunk.incrementFailureCount(1);
                        chunk.addObjectDoesNotExistToReport(oid, "Failure",
                            "The object does not exist.");
                    }
                    else{
                        //edit SL's 
                        // EditSLsDataSource creates a chunk with the master and all versions of an oid... it should be OK if an
                        // individual version is deleted before we get to editing.  We don't have any way of reporting this now, 
                        //only if an entire master is gone do we capture it as a conflict.
                        ObjectReference ref = null;
                        // On the edit path with all versions, a missing version is only traced;
                        // for a missing input object, or any missing object without all versions,
                        // a reference is built and getObject is called so that call's handling of
                        // a deleted object takes effect here.
                        if(allVersionsEditSLs){
                            if(chunk.isOidFromInputDataSource(oid)){ //this is the master not a version
                              ref = ObjectReference.newObjectReference(oid);   
                            }
                            if(MS_LOGGER.isTraceEnabled()) {
                                MS_LOGGER.trace("The object does not exist: " + oid + ". The object will be skipped and processing will continue.");
                            }
                        }
                        else{
                            ref = ObjectReference.newObjectReference(oid);
                        }
                        if(ref != null){
                            ref.getObject();
                        }
                    }
                }
            }
        }
    
    } // end of refreshAndLock(WTSet, SLUpdateChunk)
   
    /**
     * Refresh goes through this protected method so subclasses can replace how the set is
     * refreshed.
     */
    protected void refreshObjectSet(WTSet objectsToUpdate, RefreshSpec refreshSpec) throws WTException {
        CollectionsHelper.manager.refresh(objectsToUpdate, refreshSpec);
    }

    

    protected Throwable getFatalException(){
        return this.fatalException;
    }
    
    /**
     * app is true for the command-line run. Without any property the result is 1000; an unparsable
     * value returns 0, which each caller rejects with its own error.
     */
    private static int getChunkSizePropertyValue(boolean app ) {
        
        int configuredChunkSize = 0;
        final int defaultChunkSize = 1000;

        try {
            // The edit path prefers its own property and falls back to the command-line property,
            // which falls back to 1000.
            if (!app) {
                // first check for the projects edit SL's property
                configuredChunkSize = properties.getProperty("com.ptc.core.security.editSecurityLabels.chunkSize",
                              (properties.getProperty("wt.access.UpdateSecurityLabels.chunkSize",defaultChunkSize)));
            } else {
                configuredChunkSize = properties.getProperty("wt.access.UpdateSecurityLabels.chunkSize",defaultChunkSize);
            }
        } catch (NumberFormatException e) {
            configuredChunkSize = 0;
        }

        return configuredChunkSize;
    } // end of getChunkSizePropertyValue()

    /**
     * Server-side half of the command-line run; implementing RemoteAccess lets doBatchUpdate be
     * called through the remote method server.
     */
    public static class Server implements RemoteAccess {
        
        /**
         * Runs the whole batch for one command line and returns the three-element result that main
         * prints, or null when no labels are configured. Processing errors are caught and returned
         * as text, so a report and summary are still produced.
         */
        public static String[] doBatchUpdate(HashMap<String,String> commandLineArgs) throws WTException, FileNotFoundException {
       
            String[] results = null;
            Throwable t = null;
            boolean isAccessEnforced = true;
            SessionContext context = null;
            UpdateSecurityLabels uslObj = null;

            // Access enforcement is turned off for the whole run, with the previous state saved
            // and restored in the finally block.
            isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

            // Authorization comes first, so an unauthorized caller is rejected before any
            // configuration or report file is touched.
            try {
             
                // Make sure the user is authorized to run this tool
                UpdateSecurityLabels.authorizeParticipant();

                uslObj = new UpdateSecurityLabels();

                // Make sure the utility is not running if no security labels
                // have been configured.
                SecurityLabelsConfiguration slConfig =
                    SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
                // Returning here still runs the finally block, which restores access enforcement.
                if (slConfig.getSecurityLabels().isEmpty()) {
                    MS_LOGGER.error("Running the UpdateSecurityLabels command line "
                            + "utility is not valid when no security labels " + "have been configured.");
                    return null;
                }

                // The report logger is created and given its headers before the first row, which
                // records the input path through the same error level used for failures.
                uslObj.REPORT_LOGGER = UpdateSLsReportLogger.newUpdateSLsReportLogger();
                uslObj.REPORT_LOGGER.setReportLoggerHeaders(uslObj.genReportLoggerHeaders());
                String dataSourcePath = commandLineArgs.get(UpdateSecurityLabels.INPUTFILEPATH);

                AttributeList resultAttributes = new AttributeList();
                resultAttributes.add(new Attribute("Message", "Input file is: " + dataSourcePath));
                uslObj.REPORT_LOGGER.error(resultAttributes);
                
                String outputFileName = uslObj.REPORT_LOGGER.getReportLoggerFileName();
                
                
                context = SessionContext.getContext();
                // The finally block removes this key, so finding it means an earlier run in this
                // session context did not reach its cleanup; the previous report name is recorded
                // in the new report.
                if (context.containsKey(CLASSNAME)) {
                    String oldOutputFileName = (String)context.get(CLASSNAME);
                    resultAttributes = new AttributeList();
                    resultAttributes.add(new Attribute("Message", "UpdateSecurityLabels restarted due to system error."
                        + " Previous output report file name: " + oldOutputFileName));
                    uslObj.REPORT_LOGGER.error(resultAttributes);
                }

                // Stored for the length of the run so a restarted run can refer to this report.
                context.put(CLASSNAME, outputFileName);

                // Any throwable from setup or processing is held in t instead of propagating, so
                // the summary below is still built and written.
                try {
                    int chunkSize = 0;
                    String value = commandLineArgs.get(UpdateSecurityLabels.CHUNKSIZE);
                    // Without an argument the command-line property or 1000 is used; either source
                    // is checked again because the map can reach here without going through
                    // parseAndValidateArgs.
                    if (value == null) {
                        chunkSize = getChunkSizePropertyValue(true);
                        if (chunkSize <= 0) {
                            throw new WTException(RESOURCE, "CHUNKSIZE_PARAM_INVALID", (Object[]) null);
                        }
                    } else {
                        try {
                            chunkSize = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            chunkSize = 0;
                        }
                        if (chunkSize <= 0) {
                            throw new WTException(RESOURCE, "CHUNKSIZE_PARAM_INVALID", (Object[]) null);
                        }
                    }
                   
                    boolean allVersions=false;
                    // Only the key's presence matters to parseAndValidateArgs, which stores
                    // "true", but the value is still parsed, so any other value gives false.
                    if(commandLineArgs.get(UpdateSecurityLabels.ALLVERSIONS) !=null){
                        allVersions = Boolean.parseBoolean(commandLineArgs.get(ALLVERSIONS));
                    }
                    
                    // The data source shares the report logger and the totals counter with this
                    // instance, so rows it rejects while reading are counted and reported in the
                    // same place.
                    uslObj.processSLUpdateDataSource(new CLTDataSource( dataSourcePath,
                                                                        uslObj.getNoChangeValue(), 
                                                                        uslObj.REPORT_LOGGER,
                                                                        uslObj.getTotalResultsCounter()) ,
                                                                        chunkSize,allVersions);

                } catch (Throwable e) {
                    t = e;
                }

                SLUpdateResultCounts totalResultsCounter =
                    uslObj.getTotalResultsCounter();
                StringBuilder successString = new StringBuilder();
                successString.append(totalResultsCounter.getSuccessCount());
                successString.append(" successes, ");
                successString.append(totalResultsCounter.getNoChangeCount());
                successString.append(" no changes, ");
                successString.append(totalResultsCounter.getFailureCount());
                successString.append(" failures, ");
                successString.append(totalResultsCounter.getIgnoredCount());
                successString.append(" ignored");

                // The error slot starts null; main treats a non-null value as failure.
                results = new String[3];
                results[0] = "";
                results[1] = successString.toString();
                results[2] = null;

                // message written to the report; the returned message may differ
                String reportErrorMessage = null;

                // The file name is read again after processing and used only when non-null;
                // otherwise the result keeps an empty string.
                outputFileName = uslObj.REPORT_LOGGER.getReportLoggerFileName();
                if (outputFileName != null) {
                    results[0] = outputFileName;
                }

                // An error caught above takes precedence over a recorded fatal exception, and its
                // own message is both returned and written to the report.
                if (t != null) {
                    results[2] = t.getLocalizedMessage();
                    reportErrorMessage = t.getLocalizedMessage();
                } else {
                    // A fatal error that ended processing without throwing gets a fixed message,
                    // with different wording for the report and the returned text.
                    Throwable fatalException = uslObj.getFatalException();
                    if (fatalException != null) {
                        reportErrorMessage = "The UpdateSecurityLabels command has failed after encountering unexpected errors.";
                        results[2] = "Error: The UpdateSecurityLabels command has failed after encountering unexpected errors. Contact your administrator.";
                        // When the report appender itself failed, the counts also go to the main
                        // log, since the report may not hold them.
                        if (fatalException instanceof UpdateSLsReportAppenderException) {
                            MS_LOGGER.error("Summary counts: " + successString.toString());
                        }
                    }
                }

                if (reportErrorMessage != null) {
                    resultAttributes = new AttributeList();
                    resultAttributes.add(new Attribute("Status", "Failure"));
                    resultAttributes.add(new Attribute("Message", reportErrorMessage));
                    uslObj.REPORT_LOGGER.error(resultAttributes);
                }

                // Summary counts go to the report only when its info level is enabled; the
                // returned string carries them in any case.
                if (uslObj.REPORT_LOGGER.isInfoEnabled()) {
                    StringBuilder resultString = new StringBuilder();
                    resultString.append("Summary counts: ");
                    resultString.append(totalResultsCounter.getSuccessCount());
                    resultString.append(" successes, ");
                    resultString.append(totalResultsCounter.getNoChangeCount());
                    resultString.append(" no changes, ");
                    resultString.append(totalResultsCounter.getFailureCount());
                    resultString.append(" failures, ");
                    resultString.append(totalResultsCounter.getIgnoredCount());
                    resultString.append(" ignored.");

                    resultAttributes = new AttributeList();
                    resultAttributes.add(new Attribute("Message", resultString.toString()));
                    uslObj.REPORT_LOGGER.info(resultAttributes);
                }
            } finally {
                // Cleanup runs on every exit, including the early null return and exceptions from
                // authorization or construction: the report is closed if one was opened, access
                // enforcement is restored and the session key is removed.
                if (uslObj != null && uslObj.REPORT_LOGGER != null) {
                    uslObj.REPORT_LOGGER.closeReportLogger();
                }
                SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
                if (context != null) {
                    context.remove(CLASSNAME);
                }
            }
            
            // Null only on the no-labels path; any other failure before results are built
            // propagates as an exception.
            return results;

        } // end of public static String[] doBatchUpdate(HashMap<String,String>)

    } // end of Server class
    
} // end of UpdateSecurityLabels class
