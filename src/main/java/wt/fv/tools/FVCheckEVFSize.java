package wt.fv.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.auth.Authentication;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.FvFolder;
import wt.fv.FvItem;
import wt.fv.FvVault;
import wt.fv.StandardFvService;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.fv.replica.ReplicaLog;
import wt.fv.replica.ReplicaServerHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.StandardInterSvrComService;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.verification.CallContext;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ObjectIS;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

/** 
 *  This tool compares reference size stored in wt.content.ApplicationData to
 *  the real size of a file that stores the content.  When stream is generated
 *  ApplicationData for this stream (uploaded file) stores the size of the file
 *  that has been streamed to EVF.  If streamed file is broken (e.g. during
 *  file upload some problem occured that led to termination of file stream
 *  before the EOF has been reached, the file in EVF was still saved and is not
 *  marked as broken.  This tool finds such cases.
 **/
public class FVCheckEVFSize implements RemoteAccess {

    private static String STATUS_FILE_OK = "OK";
    private static String STATUS_FILE_CORRUPT = "CORRUPTED";
    private static String STATUS_FILE_DNE = "File D.N.E.";
    private static String STATUS_FILE_UNDERTERMINED = "Unknown file type";
    private static String STATUS_FILE_ERROR = "Error during check";
    private static String REPAIR_ST_OK = "Fixed";
    private static String REPAIR_ST_NOT_OK = "Error";

    private static int SQL_FETCH_SIZE = 1000;

    private boolean debug = false;
    private boolean isShortFormat = false;
    private PrintWriter outWriter = null;
    private Vector vaults;
    private Vector folders= null;
    private String vaultsStr;
    private String foldersStr = null;
    private boolean fixNotCorruptedEPM = false;
    private boolean isCheckAll = false;

    public static void main(final String[] args) {

        WTContext.init(args);
        FVCheckEVFSize fvt = new FVCheckEVFSize();
        try {
            fvt.consumeArgs(args);

            checkAdminUser( args );

            String userName = Authentication.getUserName();
            fvt.preProcessArgs();
            String[] preExecLines = fvt.printPreExecStats(userName, true);
            if(!fvt.printPreExecStatsOnServer(preExecLines)) {
                System.exit(-1);
            }
            fvt.processMismatchedWithConstraint();
            fvt.printPostExecStats();
            fvt.doCleanUp();
        } catch(WTException wte) {
            PP_pref(wte.getLocalizedMessage());
        } catch(Exception xcp) {
            PP_pref("Execution completed with error.");
            xcp.printStackTrace();
        }
        System.exit(0);
    }

    private void processMismatchedWithConstraint() throws Exception {
        if(isShortFormat) {
            outWriter.println("DOC_TYPE | CREATED_ON | DOC_NUM | DOC_NAME | " +
                              "DOC_CADNAME | VERSION.ITERATION | CREATED_BY | " +
                              "FILE_NAME | EFV_FILE_NAME | FILE_STATUS | ACTION |");
        }
        if(vaults!=null) {
            Enumeration vault_enum = vaults.elements();
            while(vault_enum.hasMoreElements()) {
                FvVault vault = (FvVault)vault_enum.nextElement();
                PP_pref("Processing vault ["+vault.getName()+"].");
                if(!processMismatchedSizeFiles_perConstraint(vault)) {
                    PP("Execution terminated with error.");
                    return;
                }
            }
        } else if(folders!=null) {
            Enumeration folder_enum = folders.elements();
            while(folder_enum.hasMoreElements()) {
                FvFolder folder = (FvFolder)folder_enum.nextElement();
                PP_pref("Processing folder ["+folder.getName()+"].");
                if(!processMismatchedSizeFiles_perConstraint(folder)) {
                    PP("Execution terminated with error.");
                    return;
                }
            }
        } else {
            PP_pref("Processing all content.");
            if(!processMismatchedSizeFiles_perConstraint(null)) {
                PP("Execution terminated with error.");
                return;
            }
        }
    }

    private void doCleanUp(){
        outWriter.flush();
        outWriter.close();
    }

    /**
     * Prints message to STDOUT and to the configured output file if output file
     * was configured.
     *
     * @param msg the String value of the message to be printed.
     */
    public void PP(String msg) {
        if(outWriter!=null) {
            outWriter.println(msg);
            outWriter.flush();
        }
        PP_pref(msg);
    }

    /**
     * Prints message to STDOUT.
     *
     * @param msg the String value of the message to be printed.
     */
    public static void PP_pref(String msg) {
        System.out.println("FvCheckEFVSize: "+msg);
    }

    /**
     * Fills in the array containing information about the stored item.
     * Input: object that implements wt.content.Streamed interface (e.g.
     * wt.fv.FvItem or wt.content.ApplicationData)
     *
     * msInfo[0] - Conceptual classname and ObjectIdentifier of the Streamed
     *             object.
     * msInfo[1] - relative stream id.
     * msInfo[2] - fullpath to file. Value assigned only if Input is wt.fv.FvItem
     *             otherwise value is a null pointer.
     * msInfo[3] - 'true' if file exists and 'false' if it does not.
     * msInfo[4] - file size (-1 if the file does not exist). Value assigned only
     *             if Input is wt.fv.FvItem otherwise value is a null pointer.
     * @return An array containing information about the stored item.
     *
     * @throws WTException General API method exception.
     **/
    private static String[] ss_getStreamedInfo(Streamed streamed)
    throws WTException  {

        String[] msInfo = new String[5];
        // 0 Streamed:id
        // 1 streamId
        // 2 full path to file
        // 3 exists true/false
        // 4 file size

        //get stream specific info from streamed:
        long streamId = streamed.getStreamId();

        msInfo[0] = streamed.getConceptualClassname()+":"+PersistenceHelper.
                        getObjectIdentifier(streamed).getId();
        msInfo[1] = Long.toString(streamId);

        long fSize = -1;

        //get info from the file
        if(streamed instanceof FvItem) {
            FvItem fvItem = (FvItem)streamed;
            String localMount = StandardFvService.getLocalMount((FvFolder)fvItem.getFolder()).getPath();
            String name = FvItem.buildFileName(fvItem.getUniqueSequenceNumber());
            File file = new File(localMount,name);
            msInfo[2] = file.getAbsolutePath();
            if(file.exists()) {
                fSize = file.length();
                msInfo[3] = "true";
                msInfo[4] = Long.toString(fSize);
            } else {
                msInfo[3] = "false";
                msInfo[4] = Long.toString(fSize);
            }
        }

        return msInfo;
    }

    /**
     * Takes wt.content.ApplicationData object and returns
     * wt.content.ContentHolder object that has reference to that Application data
     * or null if such object does not exist.
     *
     * @param appData ApplicationData object for which Content Holder is needed.
     *
     * @return Content holder reffering to ApplicationData or null if Content Holder
     * does not exist.
     *
     * @throws WTException General API method exception.
     **/
    private static ContentHolder ss_findContentHolder(ApplicationData appData)
    throws WTException {

        long appDataID = appData.getPersistInfo().getObjectIdentifier().getId();
        QuerySpec qs = new QuerySpec(HolderToContent.class);

        SearchCondition sc = new SearchCondition(HolderToContent.class,"roleBObjectRef.key.id","=",appDataID);
        qs.appendWhere(sc,0,-1);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if(qr.hasMoreElements()) {
            HolderToContent h2c = (HolderToContent)qr.nextElement();
            return h2c.getContentHolder();
        }

        return null;
    }

    /**
     * Accepts streamId as an input and returns Object containing information about
     * replicated objects.
     *
     * @param streamId Stream id of a replicated object.
     *
     * @return Vector of String arrays, one per replicated copy:
     *         [0] - id of a ReplicatedItem
     *         [1] - file name of a replicated file
     *         [2] - name of a parent Folder
     *         [3] - name of a Site
     *         [4] - creation time stamp of the ReplicatedItem.
     *
     * @throws WTException General API method exception.
     **/
    private static Vector ss_findReplicatedContent(long streamId)
    throws WTException {

        Vector ret = new Vector();

        QuerySpec qs = new QuerySpec(ReplicatedItem.class);

        SearchCondition sc = new SearchCondition(ReplicatedItem.class,"streamId","=",streamId);
        qs.appendWhere(sc,0,-1);
        qs.appendAnd();
        sc = new SearchCondition(ReplicatedItem.class,"replication","=",ReplicationStatus.REPLICATED);
        qs.appendWhere(sc,0,-1);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        while(qr.hasMoreElements()) {
            ReplicatedItem rI = (ReplicatedItem)qr.nextElement();
            String[] msInfo = new String[5];

            String folderName = rI.getFolder().getName();
            String siteName = rI.getFolder().getVault().getSite().getName();

            msInfo[0] = Long.toString(rI.getPersistInfo().getObjectIdentifier().getId());
            msInfo[1] = ReplicatedItem.buildFileName(rI.getUniqueSequenceNumber());
            msInfo[2] = folderName;
            msInfo[3] = siteName;
            msInfo[4] = Long.toString(rI.getPersistInfo().getCreateStamp().getTime());

            ret.addElement(msInfo);
        }

        return ret;
    }

    /**
     * Looks up ApplicationData objects that reference the given wt.fv.FvItem
     * with a size different from the real size of the file.
     *
     * @param msInfo Description of the file in the EVF:
     *               [0] - long[]: id of the wt.fv.FvItem, stream id, real file
     *                     size (and folder id for replica items)
     *               [1] - folder name
     *               [2] - file name in the EVF.
     *
     * @return null if no mismatching reference was found, otherwise Object[5]
     *         where [0] is msInfo and [1] is an array of {ApplicationData,
     *         ContentHolder} pairs (ContentHolder may be null).
     *
     * @throws WTException General API method exception.
     **/
    private static Object[] low_ss_compare_FvItem_to_appData_ref_size(Object[] msInfo)
    throws WTException {

        Object[] msRet = null;

        long[] licId_streamId_size = (long[])msInfo[0];
        long fvItemID = licId_streamId_size[0];
        long fSize = licId_streamId_size[2];

        QuerySpec qs = new QuerySpec(ApplicationData.class);
        qs.setAdvancedQueryEnabled(true);
        SearchCondition sc = new SearchCondition(ApplicationData.class, "streamData.key.id","=",fvItemID);
        qs.appendWhere(sc,0,-1);
        qs.appendAnd();
        sc = new SearchCondition(ApplicationData.class, "streamData.key.classname","=", "wt.fv.FvItem");
        qs.appendWhere(sc,0,-1);
        qs.appendAnd();
        sc = new SearchCondition(ApplicationData.class, "fileSize","<>", fSize);
        qs.appendWhere(sc,0,-1);

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if(qr.size()>0) {
            Object[] msFounds = new Object[qr.size()];

            int find=0;
            while(qr.hasMoreElements()) {
                ApplicationData appData = (ApplicationData)qr.nextElement();
                ContentHolder contentHolder = ss_findContentHolder(appData);

                if(contentHolder==null) {
                    PP_pref("WARNING!!! Could not find ContentHolder for ApplicationData id [" +
                            appData.getPersistInfo().getObjectIdentifier().getId()+
                            "]. StreamId ["+licId_streamId_size[1]+"]");
                }

                msFounds[find] = new Object[]{appData, contentHolder};
                find++;
            }

            msRet = new Object[5];
            msRet[0] = msInfo;
            msRet[1] = msFounds;
            //msRet[2] will be set in ss_processMismatchedFiles_wFilter
        }

        return msRet;
    }

    /**
     * Prints information to the configured output file. Each reference is
     * printed on one line.
     *
     * @param info Info to be printed, contains 5 objects:
     *             info[0] - meta-data about the object
     *             info[1] - Objects referencing the object whose meta-data is info[0]
     *             info[2] - list of objects that keep information about replicated
     *                       copy of the object of which info[0] stores meta-data.
     *             info[3] - includes information about the state of the file
     *                       (Corrupted, OK, etc.)
     *             info[4] - repair status, exists only if "file state check" was OK.
     **/
    private void _printMismatched_Simple_CSV(Object[] info) {
        String delim = "|";

        Object[] forFullInfo = (Object[])info[0];
        long[] forFullInfoLong = (long[])forFullInfo[0];
        String forFullInfoStrFolder = (String)forFullInfo[1];
        String forFullInfoStrFileName = (String)forFullInfo[2];
        long forFullInfoLongID = forFullInfoLong[0];
        long forFullInfoLongStreamId = forFullInfoLong[1];
        long forFullInfoLongFileSize = forFullInfoLong[2];

        Object[] allFound = (Object[])info[1];

        for(Object msRef : allFound) {
            Object[] ref = (Object[])msRef;
            ApplicationData appData = (ApplicationData)ref[0];
            ContentHolder ch = (ContentHolder)ref[1];

            if (ch ==null){
                continue;
            }
            outWriter.print(/* Content Holder Info! */ch.getConceptualClassname()+":"+ch.getPersistInfo().getObjectIdentifier().getId()+delim);
            outWriter.print(/* create date */new Date(ch.getPersistInfo().getCreateStamp().getTime())+delim);

            if(ch instanceof EPMDocument) {
                EPMDocument epmDoc = (EPMDocument)ch;
                String epmDocName = epmDoc.getName();
                String epmDocNumber = epmDoc.getNumber();
                String epmDocCadName = epmDoc.getCADName();
                String epmDocVersionIteration = epmDoc.getVersionIdentifier().getValue()+"."+epmDoc.getIterationIdentifier().getValue();
                String modifier = null;
                try{
                    modifier = epmDoc.getModifier().getDisplayName();
                } catch (Exception e){
                    modifier = epmDoc.getModifier().getName();
                }
                outWriter.print(/* EPMDoc number */epmDocNumber+delim+/* EPMDoc name */epmDocName+delim+/* CAD Doc name */epmDocCadName+delim);
                outWriter.print(/* version */epmDocVersionIteration+delim+/* creator */modifier+delim);
            } else if(ch instanceof EPMSepFamilyTable) {
                EPMSepFamilyTable sepFamTable = (EPMSepFamilyTable)ch;
                String sepFamTableName = sepFamTable.getName();
                outWriter.print(delim+/* Family Table name*/sepFamTableName+delim+delim+delim+delim);
            } else { //unknown holder type
                    outWriter.print(delim+delim+delim+delim+delim);
            }

            outWriter.print(/* Real File name */ appData.getFileName() + delim);
            outWriter.print(/* EFV File name*/forFullInfoStrFileName+delim);
            outWriter.print(/* Status */info[3] + delim);
            if(fixNotCorruptedEPM && info[3].equals(STATUS_FILE_OK)) {
                outWriter.print(/* Action */info[4] + delim);
            }

            outWriter.println();
        }
    }

    /**
     * Prints information to the configured output file. Information
     * containt new lines.
     *
     * @param info Info to be printed, contains 5 objects:
     *             info[0] - meta-data about the object
     *             info[1] - Objects referencing the object whose meta-data is info[0]
     *             info[2] - list of objects that keep information about replicated
     *                       copy of the object of which info[0] stores meta-data.
     *             info[3] - includes information about the state of the file
     *                       (Corrupted, OK, etc.)
     *             info[4] - repair status, exists only if "file state check" was OK.
     **/
    private void _printMismatched(Object[] info) {

        Object[] forFullInfo = (Object[])info[0];
        long[] forFullInfoLong = (long[])forFullInfo[0];
        String forFullInfoStrFolder = (String)forFullInfo[1];
        String forFullInfoStrFileName = (String)forFullInfo[2];
        long forFullInfoLongID = forFullInfoLong[0];
        long forFullInfoLongStreamId = forFullInfoLong[1];
        long forFullInfoLongFileSize = forFullInfoLong[2];

        Object[] allFound = (Object[])info[1];
        int foundCount = allFound.length;

        outWriter.println("---START DESCRIPTION StreamId ["+forFullInfoLongStreamId+"]------------");

        outWriter.println("Referenced by ["+foundCount+"] documents.");

        for(int i=0; i<foundCount; i++) {
            Object[] ref = (Object[])allFound[i];
            ApplicationData appData = (ApplicationData)ref[0];
            ContentHolder ch = (ContentHolder)ref[1];

            if(ch!=null) {
                outWriter.println("  Ref. Document ["+ch.getConceptualClassname()+":"+ch.getPersistInfo().getObjectIdentifier().getId()+"] Created on ["+(new Date(ch.getPersistInfo().getCreateStamp().getTime()).toString())+"]");

                if(ch instanceof EPMDocument) {
                    EPMDocument epmDoc = (EPMDocument)ch;
                    String epmDocName = epmDoc.getName();
                    String epmDocNumber = epmDoc.getNumber();
                    String epmDocCadName = epmDoc.getCADName();
                    String epmDocVersionIteration = epmDoc.getVersionIdentifier().getValue()+"."+epmDoc.getIterationIdentifier().getValue();
                    String modifier = null;
                    try{
                        modifier = epmDoc.getModifier().getDisplayName();
                    } catch (Exception e){
                        modifier = epmDoc.getModifier().getName();
                    }
                    outWriter.println(/* EPMDoc */"  Ref. Document Number ["+epmDocNumber+"], Name ["+epmDocName+"], CAD Name ["+epmDocCadName+"]");
                    outWriter.println(/* version */"  Version.Iteration ["+epmDocVersionIteration+"], Created by ["+modifier+"]");
                } else if(ch instanceof EPMSepFamilyTable) {
                    EPMSepFamilyTable sepFamTable = (EPMSepFamilyTable)ch;
                    String sepFamTableName = sepFamTable.getName();
                    outWriter.println(/* Family Table */"  Name ["+sepFamTableName+"]");
                }
            } else {
                outWriter.println("  Ref. Document [Missing]");
            }
            outWriter.println("    AD Info.  References Streamed ["+appData.getStreamData().toString()+"]");
            outWriter.println("    AD Info.  Real File name ["+appData.getFileName()+"], ref. size ["+appData.getFileSize()+"] bytes, uploadedFromPath ["+appData.getUploadedFromPath()+"]");
            outWriter.println("    AD Info.  Created ["+new Date(appData.getPersistInfo().getCreateStamp().getTime()).toString()+"], updated ["+new Date(appData.getPersistInfo().getUpdateStamp().getTime()).toString()+"], update count ["+appData.getPersistInfo().getUpdateCount()+"]");
        }

        outWriter.println("Storage Object [FvItem:"+forFullInfoLongID+"]");
        outWriter.println("Storage: Folder ["+forFullInfoStrFolder+"] File [" +forFullInfoStrFileName+"], Exists ["+(forFullInfoLongFileSize>=0)+"], Size ["+forFullInfoLongFileSize+"] bytes.");

        outWriter.println("File trailer check status ["+info[3]+"]. ");
        if(fixNotCorruptedEPM && info[3].equals(STATUS_FILE_OK)) {
            outWriter.println("Modification result: [" + info[4] + "]");
        }

        Vector rIs = (Vector)info[2];
        if(rIs!=null) {
            int rrsc = rIs.size();
            for(int i=0; i<rrsc; i++) {
                String[] items = (String[])rIs.elementAt(i);
                long timeStamp = Long.parseLong(items[4]);
                outWriter.println("  Replicated Storage Object [ReplicatedItem:"+items[0]+"], created on ["+(new Date(timeStamp).toString())+"]");
                outWriter.println("  Replicated Storage File name["+items[1]+"], folder ["+items[2]+"] Site ["+items[3]+"]");
            }
        }

        outWriter.println("---END DESCRIPTION StreamId ["+forFullInfoLongStreamId+"]------------");
    }

    /**
     * Accepts and parses command parameters. Throws an exception if misformated
     * or unsupported configuration parameter is entered.
     *
     * @param args array of String values representing command line arguments.
     *
     * @throws Exception Causes program termination.
     **/
    private void consumeArgs(String[] args) throws Exception{

        if(args.length==0){
            usage();
            System.exit(0);
        }

        for(int i=0; i<args.length; i++) {
            int eqInd = args[i].indexOf("=");
            if(eqInd<1) {
                if(args[i].equalsIgnoreCase("-help")) {
                    usage();
                } else {
                    PP_pref("Cannot parse argument ["+args[i]+"]");
                    PP_pref("Use \"-help\" for more information.");
                }
                System.exit(-1);
            }
            processArg(args[i].substring(0,eqInd),
                       args[i].substring(eqInd+1)
                      );
        }

        if(outWriter==null) {
            PP_pref("Output file is not specified.");
            System.exit(-1);
        }
        if(vaultsStr!=null && foldersStr!=null) {
            PP_pref("Canot specify \"-vaults\" and \"-folders\" at the same time.");
            System.exit(-1);
        }
    }

    /**
     * Process pre-exec configuration arguments.
     *
     * @throws Exception Causes improper program termination.
     **/
    private void preProcessArgs() throws Exception {
        if(vaultsStr!=null) {
            processVaults(vaultsStr);
        } else if (foldersStr!=null) {
            processFolders(foldersStr);
        }
        if(vaults==null && folders==null){
            isCheckAll = true;
        }
    }
    private void usage(){
        System.out.println("Usage: ");
        System.out.println(" java wt.fv.FvCheckEFVSize [arguments] ");
        System.out.println("   Arguments: ");
        System.out.println("    -help Show this screen.");
        System.out.println("    -outputFile=[file location] Path to the output file.");
        System.out.println("    -shortFormat=[true/false] If true, create report in delimiter ");
        System.out.println("      separated values format with '|' as delimiter.");
        System.out.println("    -vaults=[list of comma separated vault names] Check ");
        System.out.println("      only specified vaults.");
        System.out.println("    -folders=[list of comma separated folder names] Check ");
        System.out.println("      only specified folders.");
        System.out.println("    -fixNotCorrupted=[true/false] Fix size for documents, content");
        System.out.println("      of which is referenced with incorrect size, but has correct");
        System.out.println("      file structure. ");
        System.out.println("    -user=<adminid> User Id of the Administrator user");
        System.out.println("    -password=<adminpassword> Password of the Administrator user");
    }

    /**
     * Assigns configuration parameters from command line arguments.
     *
     * @param name name of the configuration parameter.
     *
     * @param value String value of the configuration parameter.
     *
     * @throws Exception Causes improper program termination.
     **/
    private void processArg(String name, String value) throws Exception{
        if(name.equalsIgnoreCase("-shortFormat")) {
            isShortFormat = Boolean.valueOf(value).booleanValue();
        } else if(name.equalsIgnoreCase("-fixNotCorrupted")) {
            fixNotCorruptedEPM = Boolean.valueOf(value).booleanValue();
        } else if(name.equalsIgnoreCase("-debug")) {
            debug = Boolean.valueOf(value).booleanValue();
        } else if(name.equalsIgnoreCase("-outputFile")) {
            processOutputFile(value);
        } else if(name.equalsIgnoreCase("-vaults")) {
            vaultsStr = value;
        } else if(name.equalsIgnoreCase("-folders")) {
            foldersStr = value;
        } else if(name.equalsIgnoreCase("-help")) {
            usage();
            System.exit(0);
        } else if(name.equalsIgnoreCase("-user")){
        }else if(name.equalsIgnoreCase("-password")){
        } else {
            PP_pref("Unsupported Argument ["+name+"]");
            PP_pref("Use \"-help\" for more information.");
            System.exit(-1);
        }
    }

    /**
     * Creates an output file if it does not exist and sets PrintWriter that
     * writes output to the specified file.
     *
     * @param outPath String value of the file path to be created and written to.
     *
     * @return true if output file has been created successfully.
     *
     * @throws IOException Exception thrown if file could not be created or PrintWriter
     *                     for the file could not be instantiated.
     **/
    private boolean processOutputFile(String outPath)
    throws IOException {
        if(outPath!=null){
            outPath = outPath.trim();

            if(outPath.length()<1){
                //Cannot accept empty file name
                throw new IOException("Improper output file specified ["+outPath+"].");
            }

            File outFile = new File(outPath);

            if(!outFile.exists()) {
                File pathExists = outFile.getParentFile();
                if(pathExists!=null) {
                    if(!pathExists.exists()) {
                        if(!pathExists.mkdirs()) {
                            throw new IOException("Could not create folder structure for the file ["+outPath+"].");
                        }
                    }
                } else {
                    throw new IOException("Otput file argument does not contain full path ["+outPath+"].");
                }
                if(!outFile.createNewFile()) {
                    //Could not create a file, throw exception
                    throw new IOException("Could not create the file to store the output.");
                }
                PP_pref("Created the output file ["+outPath+"]");
            }

            FileWriter fileWriter = new FileWriter(outFile);
            outWriter = new PrintWriter(fileWriter);
            return true;
        } else {
            //Cannot accept empty file name
            throw new IOException("Improper output file specified["+outPath+"].");
        }
    }

    /**
     * Given vault name String returns FvVault object.
     *
     * @param vName String value representing the name of the vault.
     *
     * @return FvVault object with the name specified as an input.
     *
     * @throws Exception Exception is thrown if vault with specified name does not
     *                   exist.
     **/
    private FvVault getVaultByName(String vName)
    throws Exception {
        QuerySpec qSpec = new QuerySpec(FvVault.class);
        SearchCondition sCond = new SearchCondition(FvVault.class, "name", "=", vName);
        qSpec.appendWhere(sCond, new int[] {0});
        QueryResult qRes = PersistenceHelper.manager.find(qSpec);
        //check if result exists
        if(qRes.hasMoreElements()){
            //Vault exists.
            return (FvVault)qRes.nextElement();
        } else {
            //Vaults does not exist, throw exception.
            throw new Exception("Vault with name ["+vName+"] does not exist!");
        }
    }

    /**
     * Given folder name String returns FvFolder object.
     *
     * @param fName String value representing the name of the folder.
     *
     * @return FvFolder object with the name specified as an input.
     *
     * @throws Exception Exception is thrown if folder with specified name does not
     *                   exist.
     **/
    private static FvFolder getFolderByName(String fName) throws Exception {
        QuerySpec qSpec = new QuerySpec(FvFolder.class);
        SearchCondition sCond = new SearchCondition(FvFolder.class, "name", "=", fName);
        qSpec.appendWhere(sCond, new int[] {0});
        QueryResult qRes = PersistenceHelper.manager.find(qSpec);
        //check if result exists
        if(qRes.hasMoreElements()){
            //Folder exists.
            return (FvFolder)qRes.nextElement();
        } else {
            //Folder does not exist, throw exception.
            throw new Exception("Folder with name ["+fName+"] does not exist!");
        }
    }

    /**
     * Given a comma separated string of vault names, parses it into seperate
     * vault names and looks up for FvVault objects with those names and if
     * such FvVault object exists, populates Vector vaults with correct objects.
     *
     * @param vStr Comma separated String containing multiple vault names.
     *
     * @throws Exception Caluses improper program termination.
     *
     **/
    private void processVaults(String vStr)
    throws Exception {
        StringTokenizer strTok = new StringTokenizer(vStr, ",", false);
        int vaultCnt = strTok.countTokens();

        //Lets check if String contains more than zero tokens
        if(vaultCnt<1) {
            //String cannot contain 0 tokens - an improper String of vaults
            throw new Exception("Argument \"-vaults\" must contain at least one vault name as value.");
        }

        vaults = new Vector(vaultCnt);

        for(int i=0; i<vaultCnt; i++) {
            String vName = strTok.nextToken().trim();
            FvVault vaultWName = getVaultByName(vName.trim());

            if(vaults.contains(vaultWName)) {
                //In case there duplicate vault names provided.
                PP("Warning!!! Value of \"-vaults\" contains duplicate vault name ["+vName+"]. Duplicates are omited.");
            } else {
                //everything is ok lets add to vaults.
                vaults.addElement(vaultWName);
            }
        }
    }

    /**
     * Given a comma separated string of folder names, parses it into seperate
     * folder names and looks up for FvFolder objects with those names and if
     * such FvFolder object exists, populates Vector folders with correct objects.
     *
     * @param fStr Comma separated String containing multiple folder names.
     *
     * @throws Exception Caluses improper program termination.
     *
     **/
    private void processFolders(String fStr)
    throws Exception {

        StringTokenizer strTok = new StringTokenizer(fStr, ",", false);
        int folderCnt = strTok.countTokens();

        //Lets check if String contains more than zero tokens
        if(folderCnt<1) {
            //String cannot contain 0 tokens - an improper String of folders
            throw new Exception("Argument \"-folders\" must contain at least one folder name as value.");
        }

        folders = new Vector(folderCnt);

        for(int i=0; i<folderCnt; i++) {
            String vName = strTok.nextToken().trim();
            FvFolder folderWName = getFolderByName(vName.trim());

            if(folders.contains(folderWName)) {
                //In case there duplicate folder names provided.
                PP("Warning!!! Value of \"-folders\" contains duplicate folder name ["+vName+"]. Duplicates are omited.");
            } else {
                //everything is ok lets add to folders.
                folders.addElement(folderWName);
            }
        }
    }

    /**
     * This method generates String array containing configuration of the tool
     * and image of action to be performed ready for the output.
     *
     * @param userName String value of the Windchill user name that started the tool.
     *
     * @param localMode if 'true' the lines are also printed locally (STDOUT and
     *                  the output file), if 'false' they are only returned.
     *
     * @return String array containing configuration of the tool and image of action
     *              to be performed ready for the output.
     **/
    private String[] printPreExecStats(String userName, boolean localMode) {

        String stDetail = "full";
        if(isShortFormat) {
            stDetail = "short";
        } else {
            stDetail = "full";
        }

        String stCheckAll = "false";
        if(isCheckAll) {
            stCheckAll = "true";
        }

        Vector msInfo = new Vector();

        msInfo.addElement("############# FVCheckEVFSize v02: Runtime Settings ####################");
        msInfo.addElement("# Execution Started:      "+ new Date().toString());
        msInfo.addElement("# Initiated by user:      "+ userName);
        msInfo.addElement("# Report Format:          "+ stDetail);
        msInfo.addElement("# Fix Not Corrupted EPM:  "+ fixNotCorruptedEPM);
        msInfo.addElement("# Verify all content:     "+ stCheckAll);
        if(vaults!=null) {
            msInfo.addElement("#   Vaults:                 "+ vaultsStr);
        }
        if(folders!=null) {
         msInfo.addElement("#   Folders:                "+ foldersStr);
        }
        msInfo.addElement("#######################################################################");

        String[] ret = (String[])msInfo.toArray(new String[msInfo.size()]);

        if(localMode) {
            for(int i=0; i<ret.length; i++) {
                PP(ret[i]);
            }
        }

        return ret;
    }

    /**
     *  Prints post execution stats e.g. end time.
     **/
    private void printPostExecStats() {
        PP("############# Execution Summary #######################################");
        PP("# Execution completed:    "+ new Date().toString());
        PP("#######################################################################");
    }

    /**
     * For each wt.fv.FvItem file whose size does not match the size stored in
     * the referencing ApplicationData returns an Object[5] containing:
     *
     * Object[0] = Object[] describing the wt.fv.FvItem:
     *              Object[0] = long[]: long[0] - id of a wt.fv.FvItem that
     *                                            represents file
     *                                  long[1] - stream id
     *                                  long[2] - file real size in bytes
     *                                  long[3] - folder id (replica items only).
     *              Object[1] = String: representing folder name of the file.
     *              Object[2] = String: representing file name in EVF.
     * Object[1] = Object[] of {ApplicationData, ContentHolder} pairs referencing
     *              the wt.fv.FvItem.
     * Object[2] = Vector of replicated file descriptions.
     * Object[3] = String file state description.
     * Object[4] = String repair status.
     *
     * @param serFilterObject That can be either wt.fv.FvFolder or wt.fv.FvVault or
     *                     null. If null no filter will be applied and all of the
     *                     content that qualifies will be retrieved, if filterObject
     *                     is not null and is a wt.fv.FvFolder only content from specified
     *                     folder will be retrieved. If filterObject is not null and is
     *                     a wt.fv.FvVault, only content from specified vault will be
     *                     retrieved.
     *
     * @return Vector of the Object[5] descriptions described above.
     *
     * @throws WTException General API method exception.
     **/
    public static Vector ss_processMismatchedFiles_wFilter(Serializable serFilterObject, Boolean doFix, Boolean debugflag)
    throws WTException {

        Vector ret = new Vector(); //Object[0] = Object[] for FvItem characteristics
                                   //Object[1] = Object[] list of references of all types
                                   //Object[2] = Vector of replicated file descriptions
                                   //Object[3] = String file state descriptions
                                   //Object[4] = String repair status

        long totalSize = 0;
        String dateStr = (new SimpleDateFormat("yyyy.MM.dd")).format(new Date(System.currentTimeMillis()));

        boolean oldEnforce = true;
        try {
            oldEnforce = SessionServerHelper.manager.setAccessEnforced(false);

            long prevLowest = 0;
            while(prevLowest>=0) {

                Vector localItemsInfo = new Vector();
                Vector replicaItemsInfo = new Vector();
                HashMap sitesByFolder = new HashMap();
                prevLowest = low_ss_getFvItemSet_wFilter(prevLowest,
                                                         localItemsInfo,
                                                         replicaItemsInfo,
                                                         sitesByFolder, serFilterObject, debugflag
                                                        );
                int tempSize = localItemsInfo.size();
                if(replicaItemsInfo != null){
                        tempSize += replicaItemsInfo.size();
                }
                if(tempSize>0) {
                    totalSize += tempSize;
                    PP_pref("process for FvItem on Master");
                    for(int i=0; i<localItemsInfo.size(); i++) {
                        Object[] markFile =  low_ss_compare_FvItem_to_appData_ref_size((Object[])localItemsInfo.elementAt(i));
                        if(markFile!=null) {
                            Vector replicas = ss_findReplicatedContent(((long[])((Object[])markFile[0])[0])[1]);
                            markFile[2] = replicas;
                            checkEPMTrailer_repairIfNeeded(markFile, doFix.booleanValue(), dateStr);
                            ret.addElement(markFile);
                        }
                    }
                    PP_pref("process for FvItem on Replica");
                    if(replicaItemsInfo != null){
                        HashMap tempItemsBySite = new HashMap();
                        for(int i=0; i<replicaItemsInfo.size(); i++) {
                            Object[] markFile =  low_ss_compare_FvItem_to_appData_ref_size((Object[])replicaItemsInfo.elementAt(i));
                            if(markFile!=null) {
                                Vector replicas = ss_findReplicatedContent(((long[])((Object[])markFile[0])[0])[1]);
                                markFile[2] = replicas;
                                String site = (String)sitesByFolder.get(new Long(((long[])((Object[])markFile[0])[0])[3]));
                                if(tempItemsBySite.get(site)==null) tempItemsBySite.put(site, new Vector());
                                ((Vector)tempItemsBySite.get(site)).addElement(markFile);
                            }
                        }
                        PP_pref("fill in misM_data[3] and misM_data[4]");
                        Iterator it = tempItemsBySite.keySet().iterator();
                        while(it.hasNext()) {
                            String site = (String)it.next();
                            Vector ret_vec = checkEPMTrailer_repairIfNeeded((Vector)tempItemsBySite.get(site), doFix.booleanValue(), dateStr, site);
                            if((ret_vec != null)&&(ret_vec.size()>0)){
                                ret.addAll(ret_vec);
                            }
                        }
                    }
                } else {
                    prevLowest = -1;
                }
            }
        } finally {
                SessionServerHelper.manager.setAccessEnforced(oldEnforce);
                PP_pref("Checked ["+totalSize+"] files.");
        }

        return ret;
    }


    /**
     * Retrieves the next batch of FvItems with id above lowestId. Items stored on
     * the local master get their real file size here; items on other sites are
     * sized on their replica servers. Returns the highest id processed.
     **/
    private static long low_ss_getFvItemSet_wFilter(long lowestId,
                                                    Vector localItemsInfo,
                                                    Vector replicaItemsInfo,
                                                    HashMap sitesByFolder,
                                                    Serializable serFilterObject, boolean debugflag)
    throws WTException {

        FvVault vault = null;
        FvFolder folder = null;
        if(serFilterObject!=null) {
            if(serFilterObject instanceof FvVault) { //Vault specified
               vault = (FvVault)serFilterObject;
            } else if(serFilterObject instanceof FvFolder) { //Folder specified
               folder = (FvFolder)serFilterObject;
            } else {
                throw new WTException("Unsupported filter object. ["+serFilterObject.getClass().getName()+"]");
            }
        }

        long actualLowId =lowestId;
        PreparedStatement pTmp = null;
        ResultSet rs = null;
        try {
            SessionHelper.manager.setAdministrator();

            WTConnection wtConn = (WTConnection) MethodContext.getContext().getConnection();
            Connection dbConn = wtConn.getConnection();
            for (Class table : new Class[] { FvItem.class, FvFolder.class, FvVault.class, Site.class })
                wtConn.getPds().ensureTable(dbConn, table);

            String statement = "SELECT fvi.idA2A2, fvi.uniqueSequenceNumber, fvi.streamId, fvf.idA2A2, site.localMaster, site.url "+
                               " FROM FvItem fvi, FvFolder fvf, FvVault fvv, Site site "+
                               " WHERE fvi.idA2A2 > "+lowestId+
                               " AND fvi.idA3A4=fvf.idA2A2 "+
                               " AND fvf.idA3A5 = fvv.idA2A2 "+
                               " AND fvv.idA3A5 = site.idA2A2 ";
            if(folder!=null) {
                statement+=" AND fvf.idA2A2="+PersistenceHelper.getObjectIdentifier(folder).getId();
            } else if(vault!=null) {
                statement+=" AND fvf.idA3A5="+PersistenceHelper.getObjectIdentifier(vault).getId();
            }
            statement += " ORDER BY fvi.idA2A2";


            if(debugflag) PP_pref("Query: "+statement);

            pTmp = dbConn.prepareStatement(statement);
            pTmp.setMaxRows(SQL_FETCH_SIZE);

            String filterStr = null;
            if(vault!=null) {
                filterStr="Vault: "+vault.getName();
            } else if(folder!=null) {
                filterStr="Folder: "+folder.getName();
            } else {
                filterStr = "N/A";
            }

            PP_pref("Retrieving set of objects to check. Filter ["+filterStr+"]  "+
                    "Lowest id ["+lowestId+"] Time: ["+new Date().toString()+"]");
            rs = pTmp.executeQuery();
            PP_pref("Set retrieved. Time: ["+new Date().toString()+"]");

            HashMap itemsByHostSite = new HashMap();

            while(rs.next()) {
                Object[] markFile = new Object[3];
                long fvItemLId = rs.getLong(1);
                long fvUSN = rs.getLong(2);
                long fvItemStreamId = rs.getLong(3);
                long fvFolderLId = rs.getLong(4);
                boolean isLocalMaster = rs.getBoolean(5);
                String hostUrl = rs.getString(6);
                String fileName = null;
                long fSize = -1; //value -1 indicates non-existent file
                actualLowId = fvItemLId;

                //figure out file name
                FvFolder fvFolderTemp = (FvFolder)ObjectReference.newObjectReference(new ObjectIdentifier(FvFolder.class, fvFolderLId)).getObject();

                fileName = FvItem.buildFileName(fvUSN);
                if(isLocalMaster){
                        String localMount = StandardFvService.getLocalMount(fvFolderTemp).getPath();
                        File file = new File(localMount,fileName);
                        String fullPathToFile = file.getAbsolutePath();

                        if(file.exists()) {
                            fSize = file.length();
                        }

                        markFile[0] = new long[]{fvItemLId, fvItemStreamId, fSize};
                        markFile[1] = fvFolderTemp.getName();
                        markFile[2] = fileName;

                        localItemsInfo.addElement(markFile);
                }else{
                        markFile[0] = new long[]{fvItemLId, fvItemStreamId, fSize, fvFolderLId};
                        markFile[1] = fvFolderTemp.getName();
                        markFile[2] = fileName;

                        Vector msArray = new Vector();
                        if(itemsByHostSite.get(hostUrl)!=null){
                            msArray = (Vector)itemsByHostSite.get(hostUrl);
                        }
                        msArray.add(markFile);
                        itemsByHostSite.put(hostUrl, msArray);
                        sitesByFolder.put(new Long(fvFolderLId), hostUrl);
                }
            }

            if(pTmp!=null) pTmp.close();

            Iterator it = itemsByHostSite.keySet().iterator();

            while(it.hasNext()){

            String site = (String)it.next();
                PP_pref("Invoking low_ss_getFvItemSet_wFilterOnReplica for site "+site);
                Vector msArray = (Vector)itemsByHostSite.get(site);
                MethodInvocationDesc mid = MethodInvocationDesc.newMethodInvocationDesc();
                mid.setTargetClass("wt.fv.tools.FVCheckEVFSize");
                mid.setTargetMethod("low_ss_getFvItemSet_wFilterOnReplica");

                String[] argTypes = new String[2];
                argTypes[0] = Vector.class.getName();
                argTypes[1] = String.class.getName();
                mid.setArgTypes(argTypes);
                mid.setArgs(new Serializable[] {msArray, StandardInterSvrComService.MASTER_URL});

                ActionShippingItem asi = ShippingHelper.service.createActionShippingItem();
                asi.setDesc(mid);
                SiteAddress siteAddress = SiteAddress.newSiteAddress();
                siteAddress.setAddress(site);

                TransportType transportType = TransportType.newTransportType();
                transportType.setTransportType(null);

                int retries = 1;
                InputStream retIPStream = ShippingHelper.service.sendImmediateItem(asi, siteAddress, transportType, retries);
                if(retIPStream != null){
                        // the first object in the stream is skipped, the item list follows
                        (new ObjectInputStream(retIPStream)).readObject();

                        ObjectInputStream osInt = new ObjectInputStream(retIPStream);
                        Vector ret_vec = (Vector)osInt.readObject();
                        replicaItemsInfo.addAll(ret_vec);
                }

                PP_pref("-----After sendImmediateItem-----");
            }



            if(replicaItemsInfo != null){
                PP_pref("Gathered physical file info for the set.  Total objects ["+(localItemsInfo.size()+replicaItemsInfo.size())+"]");
            }else{
                PP_pref("Gathered physical file info for the set.  Total objects ["+(localItemsInfo.size())+"]");
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new WTException(e);
        } finally {
            try {
                if(rs!=null) rs.close();
            } catch(Exception e) {
            }
            try {
                if(pTmp!=null) pTmp.close();
            } catch(Exception e) {
            }
        }

        return actualLowId;
    }

    /**
     * Remote method for retrieving file sizes specified.
     *
     * @param msArray Vector of FvItem descriptions; each long[] at index 0
     *                holds the FvItem id, stream id, size and folder id.
     *
     * @param site URL of the requesting master.
     *
     * @return PayloadShippingItem whose payload is msArray with the real file
     *               size (-1 if the file does not exist) filled in at index 2
     *               of each long[].
     *
     **/
    public static PayloadShippingItem low_ss_getFvItemSet_wFilterOnReplica(Vector msArray, String site)
    throws WTException {

         ReplicaLog.writeLog("In low_ss_getFvItemSet_wFilterOnReplica");
         ReplicaLog.writeLog("request from "+site);

        //Initialize the return values
        PayloadShippingItem msItem = ShippingHelper.service.createPayloadShippingItem();

        try{
                        for(int i=0; i<msArray.size(); i++) {
                                Object[] markFile = (Object[])msArray.get(i);
                                long[] idSizeFolder = (long[])markFile[0];
                                String fileName = (String)markFile[2];
                                String fullPathToFile;
                                String localMount;
                                long fSize = -1; //value -1 indicates non-existent file
                                long fvItemLId = idSizeFolder[0];
                                long fvItemStreamId = idSizeFolder[1];
                                long fvFolderLId = idSizeFolder[3];
                                localMount = ReplicaServerHelper.service.getFolderDescById(site, fvFolderLId).getPath();

                                File file = new File(localMount,fileName);
                                fullPathToFile = file.getAbsolutePath();

                                if(file.exists()) {
                                    fSize = file.length();
                                }

                                markFile[0] = new long[]{fvItemLId, fvItemStreamId, fSize, fvFolderLId};

                        }

                        ObjectIS objIS = new ObjectIS(msArray);
        try{
                        msItem.setPayload(objIS);
        }catch(WTPropertyVetoException e1){
                        ReplicaLog.writeLog("Property Veto Exception:"+e1);

        }

        }catch(Exception e){
              ReplicaLog.logException(e);
        }
        return msItem;
    }

    /**
     * Prints array of preExecLines passed as a parameter. Prints
     * using method that is running preExecLines on server.
     *
     * @param preExecLines array of Strings (lines) to be printed
     *                     out as part of initialization info.
     *
     * @return true if printed successfully, false if not.
     *
     **/
    private boolean printPreExecStatsOnServer(String[] preExecLines) {

        Class[] argTypes = new Class[]{String[].class};
        Class calledClass = getClass();
        String classToCall = calledClass.getName();
        String methodToCall = "ss_printPreExecStats";

        try {
            Object temp = wt.services.LightweightServiceHelper.invoke(methodToCall, classToCall, argTypes, new Object[] {preExecLines});

            if(temp instanceof Boolean) {
                if(debug)
                    PP_pref("Printed runtime settings on server.");

                return true;
            } else {
                PP("Improper object recieved from Server ["+temp.getClass().getName()+"]");
            }
        } catch(WTException wte) {
            PP("Execution on server failed.");
            PP("Exception message: "+wte.getLocalizedMessage());
            wte.printStackTrace();
            wte.printStackTrace(outWriter);
        }
        return false;
    }

    /**
     * Prints array of preExecLines passed as a parameter.
     *
     * @param preExecLines array of Strings (lines) to be printed
     *                     out as part of initialization info.
     *
     * @return true printed successfully, false if not.
     **/
    public static Boolean ss_printPreExecStats(String[] preExecLines) {

        for(int i=0; i<preExecLines.length; i++) {
            PP_pref(preExecLines[i]);
        }

        return Boolean.TRUE;
    }

    /**
     * This method can be used to process mismatched document file sizes for a
     * specific folder, vault or entire content. If filterObject is provided as null
     * that all of the content qualifying for criteria will be processed. If filter
     * object is FvFolder only content from that folder will be processed. If filter
     * object is FvVault only content from that vault will be processed.
     *
     * @param filterObject That can be either wt.fv.FvFolder or wt.fv.FvVault or
     *                     null. For details see ss_processMismatchedFiles
     *                     _wFilter documentation.
     *
     * @return true upon successful completion.
     *
     **/
    private boolean processMismatchedSizeFiles_perConstraint(Serializable filterObject) {

        Vector retMisMSzDesc = new Vector();

        Class calledClass = getClass();
        String classToCall = calledClass.getName();
        String methodToCall = "ss_processMismatchedFiles_wFilter";
        Class[] argTypes = new Class[] { Serializable.class, Boolean.class, Boolean.class};
        PP_pref("Requesting server to gather statistics.");
        PP_pref("Gathering statistics. Start at ["+(new Date().toString())+"]");
        try {
            Object temp = wt.services.LightweightServiceHelper.invoke(methodToCall, classToCall, argTypes, new Object[] {filterObject, new Boolean(fixNotCorruptedEPM), new Boolean(debug)});
            PP_pref("Gathering statistics. Done at ["+(new Date().toString())+"]");

            if(temp instanceof Vector) {
                retMisMSzDesc = (Vector)temp;
            } else {
                PP("Improper object recieved from Server ["+temp.getClass().getName()+"]");
                return false;
            }
        } catch(WTException wte) {
            PP("Execution on server failed.");
            PP("Exception message: "+wte.getLocalizedMessage());
            wte.printStackTrace();
            wte.printStackTrace(outWriter);
            return false;
        }

        PP_pref("Found ["+retMisMSzDesc.size()+"] contents with mismatched file sizes.");
        for(int i=0; i<retMisMSzDesc.size(); i++) {

            if(isShortFormat) {
                _printMismatched_Simple_CSV((Object[])retMisMSzDesc.elementAt(i));
            } else {
                _printMismatched((Object[])retMisMSzDesc.elementAt(i));
            }
        }
        return true;
    }

    /**
     * Runs the check of the EPM file trailer for docuemnts that pass as an input
     * and if doFix is true repairs the size to reflect real size of the file in
     * the Enterprise Vault (EVF).
     *
     * @param misM_data Object[] containing information about the files in the
     *                  format described for ss_processMismatchedFiles_wFilter.
     *
     * @param doFix if true method will correct meta-data reffering to files that
     *             are stored in the EFV and storing incorrect size value.
     *
     * @param stamp will be written into uploadedFromPath of the updated meta-data.
     *
     * @throws WTException General API method exception.
     *
     **/
    private static void checkEPMTrailer_repairIfNeeded(Object[] misM_data,
                                                       boolean doFix,
                                                       String stamp)
    throws WTException {

        long[] lIds = (long[])((Object[])misM_data[0])[0];
        Object[] found_objects = (Object[])misM_data[1];
        int objSize = found_objects.length;
        ContentHolder ch = null;

        String fileName = null;
        if(objSize>0) {
            ch = (ContentHolder)((Object[])found_objects[0])[1];
        }

        if(ch!=null) {
            if(ch instanceof EPMDocument || ch instanceof EPMSepFamilyTable) {
                misM_data[3] = null;

                long fvItemId = lIds[0];
                File file = null;
                try {
                    FvItem fvItem = (FvItem)ObjectReference.newObjectReference(new ObjectIdentifier(FvItem.class, fvItemId)).getObject();
                    String localMount = StandardFvService.getLocalMount((FvFolder)fvItem.getFolder()).getPath();
                    String name = FvItem.buildFileName(fvItem.getUniqueSequenceNumber());
                    fileName = name;
                    file = new File(localMount,name);
                } catch(ObjectNoLongerExistsException onlee) {
                    misM_data[3] = STATUS_FILE_ERROR;
                } catch(NullPointerException e) {
                    e.printStackTrace();
throw e;
                }

                try {
                    if(misM_data[3] ==null) misM_data[3] = ss_checkEPMTrailer(file);
                } catch(Exception e) {
                    e.printStackTrace();
                    misM_data[3] = STATUS_FILE_ERROR;
                }
            } else { //unknown holder type
                misM_data[3] = STATUS_FILE_UNDERTERMINED;
            }
        } else { //non-existent holder type
            misM_data[3] = STATUS_FILE_UNDERTERMINED;
        }

        if(STATUS_FILE_OK.equals((String)misM_data[3]) && doFix) {
            for(int i=0; i<found_objects.length; i++) {
                misM_data[4] = updateADwithRealFileSize(
                                   (ApplicationData)((Object[])found_objects[i])[0],
                                   lIds[2],
                                   fileName,
                                   stamp
                               );
            }
        }
    }

    /**
     * Replica variant: the trailer check runs on the replica site, the size
     * repair (if doFix) is then done locally for files found OK.
     **/
    private static Vector checkEPMTrailer_repairIfNeeded(Vector misM_datas,
                                                       boolean doFix,
                                                       String stamp,
                                                       String sites)
    throws WTException {

                Vector ret = new Vector();
        try{
                PP_pref("Invoking checkEPMTrailer_repairIfNeededOnReplica to compute msInfo[3]");
                MethodInvocationDesc mid2 = MethodInvocationDesc.newMethodInvocationDesc();
                mid2.setTargetClass("wt.fv.tools.FVCheckEVFSize");
                mid2.setTargetMethod("checkEPMTrailer_repairIfNeededOnReplica");

                String[] argTypes2 = new String[2];
                argTypes2[0] = Vector.class.getName();
                argTypes2[1] = String.class.getName();
                mid2.setArgTypes(argTypes2);

                for(int k=0; k<misM_datas.size(); k++) {
                    Object[] misM_data = (Object[])misM_datas.get(k);
                    Object[] found_objects = (Object[])misM_data[1];
                    int objSize = found_objects.length;
                    ContentHolder ch = null;

                    if(objSize>0) {
                        ch = (ContentHolder)((Object[])found_objects[0])[1];
                    }

                    if(ch!=null) {
                        if(!(ch instanceof EPMDocument) && !(ch instanceof EPMSepFamilyTable)) { //unknown holder type
                            misM_data[3] = STATUS_FILE_UNDERTERMINED;
                          }
                    } else {
                    misM_data[3] = STATUS_FILE_UNDERTERMINED;
                    }

                 }

                 // references (index 1) are not sent to the replica
                 Vector ret_vec = new Vector();
                 for(int k=0; k<misM_datas.size(); k++) {
                        Object[] misM_data = (Object[])misM_datas.get(k);
                        Object[] knt = new Object[5];
                        for(int s=0;s<misM_data.length;s++){
                                if(s != 1) knt[s] = misM_data[s];
                        }
                        ret_vec.add(knt);
                 }
                        mid2.setArgs(new Serializable[] {ret_vec, StandardInterSvrComService.MASTER_URL});

                        ActionShippingItem asi2 = ShippingHelper.service.createActionShippingItem();
                        asi2.setDesc(mid2);
                        SiteAddress siteAddress2 = SiteAddress.newSiteAddress();
                        siteAddress2.setAddress(sites);

                        TransportType transportType2 = TransportType.newTransportType();
                        transportType2.setTransportType(null);

                        int retries2 = 1;
                        InputStream retIPStream = ShippingHelper.service.sendImmediateItem(asi2, siteAddress2, transportType2, retries2);
                        if(retIPStream != null){
                                (new ObjectInputStream(retIPStream)).readObject();
                                ObjectInputStream osInt2 = new ObjectInputStream(retIPStream);
                                ret = (Vector)osInt2.readObject();
                        }
                        for(int k=0; k<misM_datas.size(); k++) {
                            Object[] misM_data = (Object[])misM_datas.get(k);
                            Object[] ol = (Object[])ret.get(k);
                            ol[1] = misM_data[1];
                        }

                PP_pref("retIPStream "+retIPStream);
        }catch(Exception e){
                ReplicaLog.logException(e);
                ret = misM_datas;
                for(int k=0; k<misM_datas.size(); k++) {
                    Object[] misM_data = (Object[])misM_datas.get(k);
                    if(!STATUS_FILE_UNDERTERMINED.equals(misM_data[3])) misM_data[3] = STATUS_FILE_ERROR;
                }
        }
        Vector ret_vec = new Vector();
        PP_pref("computing msInfo[4]");
        if(ret != null && ret.size()>0){

                for(int k=0; k<ret.size(); k++) {
                    Object[] misM_data = (Object[])ret.get(k);

        if(STATUS_FILE_OK.equals((String)misM_data[3]) && doFix) {

                    Object[] foundO = (Object[])misM_data[0];
                    long[] lIds = (long[])foundO[0];
                    String fileName = (String)foundO[2];
                    Object[] found_objects = (Object[])misM_data[1];
                    for(int i=0; i<found_objects.length; i++) {
                        misM_data[4] = updateADwithRealFileSize(
                                           (ApplicationData)((Object[])found_objects[i])[0],
                                           lIds[2],
                                           fileName,
                                           stamp
                                       );
                    }
                }
                    ret_vec.add(misM_data);
                }
        }
        return ret_vec;
    }

    /**
     * Remote method run on the replica: checks the trailer of each file and
     * returns the descriptions with the status filled in at index 3.
     **/
    public static ActionShippingItem checkEPMTrailer_repairIfNeededOnReplica(Vector misM_datas, String site)
    throws WTException {

        ReplicaLog.writeLog("In checkEPMTrailer_repairIfNeeded");
        ReplicaLog.writeLog("request from "+site);
        ReplicaLog.writeLog("Computing msInfo[3]");

        for(int k=0; k<misM_datas.size(); k++) {
            Object[] misM_data = (Object[])misM_datas.get(k);
            checkEPMTrailer_repairIfNeededOnReplicaInternal(misM_data, site);
        }
        PayloadShippingItem msItem = ShippingHelper.service.createPayloadShippingItem();
        ObjectIS objIS = new ObjectIS(misM_datas);
        try{
                        msItem.setPayload(objIS);
        }catch(WTPropertyVetoException e1){
                        ReplicaLog.writeLog("Property Veto Exception:"+e1);

        }

        return msItem;
    }

    private static void checkEPMTrailer_repairIfNeededOnReplicaInternal(Object[] misM_data, String site)

    throws WTException {

        Object[] foundO = (Object[])misM_data[0];
        long[] lIds = (long[])foundO[0];
        if(misM_data[3] ==null || !misM_data[3].equals(STATUS_FILE_UNDERTERMINED)) {

            misM_data[3] = null;

            long fvItemId = lIds[0];
            File file = null;
            try {
                long fvFolderId = lIds[3];
                String fileName = (String)foundO[2];
                String localMount = ReplicaServerHelper.service.getFolderDescById(site, fvFolderId).getPath();
                file = new File(localMount,fileName);
            } catch(ObjectNoLongerExistsException onlee) {
                misM_data[3] = STATUS_FILE_ERROR;
            } catch(NullPointerException e) {
                e.printStackTrace();
throw e;
            }

            try {
                    if(misM_data[3] ==null) misM_data[3] = ss_checkEPMTrailer(file);
            } catch(Exception e) {
                e.printStackTrace();
                misM_data[3] = STATUS_FILE_ERROR;
            }
        }
    }

    private static String updateADwithRealFileSize(ApplicationData appD, long realSize, String fileName, String stamp)
    throws WTException {

        try {
            ApplicationData appDNew = (ApplicationData)PersistenceHelper.manager.refresh(appD);
            appDNew.setFileSize(realSize);
            appDNew.setUploadedFromPath("File size repaired on "+stamp);
            PersistenceServerHelper.manager.update(appDNew, false);
            PP_pref("Updated meta-data AD["+appD.getPersistInfo().getObjectIdentifier().getId()+"] to the real size of file ["+fileName+"]");
        }catch(Exception e) {
            e.printStackTrace();
            return REPAIR_ST_NOT_OK;
        }

        return REPAIR_ST_OK;
    }

    /**
     * Given a file to check method returns String value of the integrity check results.
     * The possible results are: STATUS_FILE_OK, STATUS_FILE_CORRUPT, STATUS_FILE_DNE,
     * STATUS_FILE_ERROR
     *
     * @param fileToCheck File object that is be checked for integrity
     *
     * @return String value describing the status of the file.
     *
     * @throws WTException General API method exception.
     **/
    public static String ss_checkEPMTrailer(File fileToCheck)
    throws WTException {

        String st = null;

        String fileTrailerStr = "#END_OF_UGC";
        int tSize = fileTrailerStr.length();

        RandomAccessFile in = null;

        if(!fileToCheck.exists()) {
            st = STATUS_FILE_DNE;
            PP_pref("File Trailer Check: File["+fileToCheck.getName()+"], status ["+st+"].");
            return st;
        }

        try {
            in = new RandomAccessFile(fileToCheck, "r");
            long inLength = in.length();
            in.seek(inLength-tSize-5);
            byte[] rBytes = new byte[tSize+5];

            for(int i=0;i < tSize+5; i++) {
                rBytes[i] = (byte)in.read();
            }

            String endST = new String(rBytes);
            if(endST.trim().endsWith(fileTrailerStr)) {
                st = STATUS_FILE_OK;
            } else {
                st = STATUS_FILE_CORRUPT;
            }
            in.close();
        } catch(Exception e) {
            e.printStackTrace();

            st = STATUS_FILE_ERROR;
        } finally {
            if(in!=null) {
                try {
                    in.close();
                } catch(IOException ioe) {
                }
            }
        }

        PP_pref("File Trailer Check: File["+fileToCheck.getName()+"], status ["+st+"].");

        return st;
    }

    private static void checkAdminUser( String[] strs ) throws WTException
  {
        for( int i = 0; i< strs.length; i++ )
        {
          if( strs[i].startsWith("-user=") )
          {
                String user = strs[i].substring(strs[i].indexOf("=") + 1);
                if( user != null && !user.equals(""))
                RemoteMethodServer.getDefault().setUserName(user);
          }

          if( strs[i].startsWith("-password=") )
          {
                String pswd = strs[i].substring(strs[i].indexOf("=") + 1);
                if( pswd != null )
                RemoteMethodServer.getDefault().setPassword(pswd);
          }
        }

    LightweightServiceHelper.invoke("_server_checkAdminUser", FVCheckEVFSize.class.getName(), null, null );

  }

public static void _server_checkAdminUser() throws WTException
{
  try {
        try {
          if( !CallContext.isNotInUntrustedRmiCall( false ) )
            throw new WTException("This tool can only be run from trusted host.");
        } catch (IOException exc )
              {
                throw new WTException(exc, "This tool can only be run from trusted host.");
              }
        SessionHelper.manager.setAdministrator();
      } catch( NotAuthorizedException exc )
        {
          throw new WTException(exc, "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
        }
  }

}
