/*
 * Finds ApplicationData rows whose stored-content reference points at a StreamData, FvItem or
 * MasteredOnReplicaItem row that does not exist, then reports, repairs or removes them depending
 * on the command-line mode. main parses the flags into the static viewOnly and removeMode fields,
 * and repairCCS then drives the run. It fetches the suspect objects through a requestor method,
 * which calls the server-side method directly inside the method server and otherwise invokes it
 * remotely by name. A repair copies the stream reference from the ApplicationData with the same
 * file name and size in the holder's predecessor iteration. Removal deletes the HolderToContent
 * link and the ApplicationData in one transaction. All output goes through print, which in remove
 * mode shows only messages flagged for the console.
 */
package wt.fv.uploadtocache;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Implements RemoteAccess so the public static serverSide_ methods can be called by name through
 * RemoteMethodServer.invoke from the requestor methods below.
 */
public class CCSRepair implements RemoteAccess{

    /**
     * Defaults to true, so nothing is saved unless -repairAll sets it false; attemptToFixAppData
     * and the summary in repairCCS both read it.
     */
    private static boolean viewOnly = true;
    /**
     * Set only by -forceRemoveCC and never reset, so later flags cannot turn it off; it selects
     * the removal branch in repairCCS and quiets print.
     */
    private static boolean removeMode  = false;
    /**
     * True when this code runs inside the method server, where the requestor methods skip remote
     * invocation.
     */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;
    /**
     * Class name passed to RemoteMethodServer.invoke so the server can locate the serverSide_
     * methods.
     */
    private static final String CLASSNAME = CCSRepair.class.getName();
    private static final String FC_RESOURCE  = "wt.fc.fcResource";


    /**
     * Rejects zero or more than three arguments and invalid flags by returning without an explicit
     * exit code; after a run it exits with -1 on WTException.
     */
    public static void main(String arg[]) {
        // Initializes the Windchill context before any remote call or persistence helper is used.
        WTContext.init(new String[0]);
        Vector results= null;
        if(arg.length==0){
            print("Exiting. No arguments specified.");
            usage();
            return;
        }
        if(arg.length>3){
            print("Exiting. Too many arguments specified.");
            usage();
            return;
        }
        // Flags must be parsed before repairCCS, because they set the static mode fields it reads.
        boolean ok = processArgs(arg);
        if(!ok){
            usage();
            return;
        }
        try{
            repairCCS();
        }catch(WTException e){
            print("Execution completed with exception!!!!");
            e.printStackTrace();
            System.exit(-1);
        }
        // The process exits with 0 after a normal run.
        System.exit(0);
    }


    /**
     * Fetches the suspect list, tries attemptToFixAppData on each object, and counts successes. In
     * view-only mode, an object that could be fixed returns true without a save, so numberRepaired
     * then counts fixable objects rather than changed ones.
     */
    private static void repairCCS() throws WTException{
        int numberRepaired = 0;
        Vector corruptedAppDataSet = serverRequestor_getCorruptedAppDataSet();
        print("Retrieved ["+ corruptedAppDataSet.size()+ "] objects.");
        int corruptedCount = corruptedAppDataSet.size();
        Enumeration elements = corruptedAppDataSet.elements();
        Vector nonRepaired = new Vector();
        while(elements.hasMoreElements()){
            // Each element is the two-element array built by serverSide_getAppDataSet: [0] the
            // ApplicationData, [1] its HolderToContent link.
            Object[] couple = (Object[]) elements.nextElement();
            ApplicationData corruptedAppdata = (ApplicationData)couple[0];
            HolderToContent hToC = (HolderToContent)couple[1];

            // Failures are caught per object so one bad object does not stop the loop; an object
            // that throws here is not added to nonRepaired and so is never a removal candidate.
            try{
                boolean repaired = attemptToFixAppData(corruptedAppdata);
                if(repaired)
                {
                    numberRepaired++;
                    // The success line is printed only when a save actually happened; in view-only
                    // mode attemptToFixAppData prints its own message.
                    if(!viewOnly){
                        ObjectIdentifier oid = (ObjectIdentifier)
                            PersistenceHelper.getObjectIdentifier(corruptedAppdata);
                        long id = oid.getId();
                        print("Success.  Repaired ApplicationData with id["+id+"]");
                    }
                }
                else{
                    // Only objects for which attemptToFixAppData returned false are kept for the
                    // removal step.
                    nonRepaired.addElement(corruptedAppdata);
                    ObjectIdentifier oid = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(corruptedAppdata);
                    long id = oid.getId();
                    print("Failure.  Not able to repair ApplicationData with id["+id +"]");
                    printAD_info(corruptedAppdata, hToC);
                }
            }catch(Exception ex){
                ObjectIdentifier oid = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(corruptedAppdata);
                long id = oid.getId();
                print("Exception caugth while attempting to repair ApplicationData ["+id+"]");
                ex.printStackTrace();
            }
        }

        // Since -forceRemoveCC leaves viewOnly true, the attempts above only report here, and
        // every unfixable object goes to removal. For example, 10 found with 3 fixable gives 7
        // candidates; if 5 are removed, the summary reports 2 not removed.
        if(removeMode){
            int  s1 = nonRepaired.size();
            print("Found ["+s1+"] ApplicationData objects referencing non-existent content",true);
            int removed = removeCorruptedContent(nonRepaired);
            print("Summary:   Removed ["+removed+"] ApplicationData objects referencing non-existent content.",true);
            if(s1>removed){
                print("Summary:   Did not remove ["+(s1-removed)+"] ApplicationData objects referencing non-existent content.",true);
                print("Please examine logs for more details.",true);
            }
        }
        else{
            // Repair and view summary: with 10 found and 7 repaired under -repairAll, it points to
            // the logs for 3 objects; under -viewOnly, only the found count is printed.
            print("Summary:   Found ["+corruptedCount+"] ApplicationData objects referencing non-existent content");
            if(!viewOnly){
                if(corruptedCount>0){
                    print("Summary:   Repaired ["+numberRepaired+"] ApplicationData objects referencing non-existent content");
                    int l = corruptedCount-numberRepaired;
                    if(l>0) {
                        print("Please examine execution logs regarding ["+l+"] ApplicationData objects, which could not be repaired automatically.");
                    }
                }
            }
        }
        // Flagged for the console so it also appears in remove mode.
        print("Execution completed.",true);
    }

    /**
     * Public because it is invoked remotely by name. It returns a Vector of [ApplicationData,
     * HolderToContent] pairs, one per link row, so an ApplicationData with two links appears
     * twice.
     */
    public static Vector serverSide_getAppDataSet() throws WTException
    {
        int i = 0;
        Vector vector = new Vector();
        java.sql.PreparedStatement preparedstatement = null;
        ResultSet resultset = null;
        try
        {
            // Runs the session as administrator, so the lookups below are made with administrator
            // rights.
            SessionHelper.manager.setAdministrator();
            // Uses the connection of the current method context; only the statement and result set
            // are closed in finally, not this connection.
            java.sql.Connection connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
            // Each union branch outer-joins ApplicationData to the table named by its
            // CLASSNAMEKEYA5 value using Oracle (+) syntax, keeping rows whose target id is null,
            // meaning the referenced content row is gone. The result is then joined to
            // HolderToContent rows whose IDA3B5 equals that ApplicationData id.
            preparedstatement = connection.prepareStatement("select inner.adi, hti.ida2a2 from HolderToContent hti, (select  ad.ida2a2 adi,sd.ida2a2 sdi,CLASSNAMEKEYA5 FROM ApplicationData ad, StreamData sd where ad.idA3A5=sd.ida2a2(+) and ad.CLASSNAMEKEYA5='wt.content.StreamData' union all select  ad.ida2a2 adi,sd.ida2a2 sdi,CLASSNAMEKEYA5 FROM ApplicationData ad, FvItem sd where ad.idA3A5=sd.ida2a2(+) and ad.CLASSNAMEKEYA5='wt.fv.FvItem' union all select  ad.ida2a2 adi,sd.ida2a2 sdi,CLASSNAMEKEYA5 FROM ApplicationData ad ,MasteredOnReplicaItem sd where ad.idA3A5=sd.ida2a2(+) and ad.CLASSNAMEKEYA5='wt.fv.master.MasteredOnReplicaItem' ) inner where inner.sdi is null AND hti.IDA3B5 = inner.adi");
            resultset = preparedstatement.executeQuery();
            // Loops until next() returns false; each iteration handles one row.
            do
            {
                if(!resultset.next())
                    break;
                // Column 1 is the ApplicationData id and column 2 the HolderToContent id, matching
                // the select list order.
                long l = resultset.getLong(1);
                long l1 = resultset.getLong(2);
                i++;
                System.out.println("CCSRepair: ApplicationData with id [" + l + "] references non-existent content.");
                ObjectIdentifier objectidentifier = ObjectIdentifier.newObjectIdentifier(wt.content.ApplicationData.class, l);
                // Ids are turned into live objects through object references, so any failure in
                // this lookup ends the whole scan with a WTException.
                Persistable persistable = ObjectReference.newObjectReference(objectidentifier).getObject();
                ObjectIdentifier objectidentifier1 = ObjectIdentifier.newObjectIdentifier(wt.content.HolderToContent.class, l1);
                Persistable persistable1 = ObjectReference.newObjectReference(objectidentifier1).getObject();
                vector.add(new Object[] {persistable, persistable1});
            } while(true);
            System.out.println("CCSRepair: Found total of [" + i + "] ApplicationData objects referencing non-existent content!");
        }
        catch(Exception exception)
        {
            // Any failure, including SQL errors, is wrapped so callers only deal with WTException;
            // the statement and result set are closed in the finally block.
            throw new WTException(exception);
        }
        finally
        {
            // Close errors are ignored so they cannot replace the result or the exception already
            // thrown.
            try
            {
                if(resultset != null)
                    resultset.close();
            }
            catch(Exception exception1) { }
            try
            {
                if(preparedstatement != null)
                    preparedstatement.close();
            }
            catch(Exception exception2) { }
        }
        return vector;
    }


    /**
     * Refreshes the StreamData of each ApplicationData in the query result. An
     * ObjectNoLongerExistsException marks the object as referencing missing content, while any
     * other WTException only logs and skips it.
     */
    private static Vector checkAppDataContentIntegrity(QueryResult queryresult) throws WTException{
        Enumeration elements = queryresult.getEnumeration();
        Vector v = new Vector();

        while(elements.hasMoreElements()){
            ApplicationData appData = (ApplicationData)elements.nextElement();
            try{
                // Refreshing re-reads the referenced row, which throws when that row has been
                // deleted.
                appData.getStreamData().refresh();
            }
            catch(ObjectNoLongerExistsException onlee){
                ObjectIdentifier oid = (ObjectIdentifier)appData.getPersistInfo().getObjectIdentifier();
                long id = oid.getId();
                print("Found ApplicationData id["+id+"] referencing non-existent content",true);
                v.addElement(appData);
            }
            catch(WTException ex){
                ObjectIdentifier oid = (ObjectIdentifier)appData.getPersistInfo().getObjectIdentifier();
                long id = oid.getId();
                print("Could not verify ApplicationData with id["+id+"].",true);
                ex.printStackTrace();
                print("Skipping ApplicationData with id["+id+"].");
            }
        }
        return v;
    }

    /**
     * Returns true only when the holder is Iterated, has a predecessor, and that predecessor has a
     * matching ApplicationData whose stream reference differs from the broken one. In view-only
     * mode it stops there without saving; otherwise it saves the copy, and a save error returns
     * false.
     */
    private static boolean attemptToFixAppData(ApplicationData brokenAppData) throws WTException{
        ObjectIdentifier oid = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(brokenAppData);
        print("Attempting to repair ApplicationData with id["+oid.getId()+"]");
        // Null means zero or several HolderToContent links point at this ApplicationData.
        ContentHolder contentHolder = findContentHolder(brokenAppData);
        if(contentHolder==null){
            print("Encountered problem which looking for ContentHolder which references ApplicationData ["+oid.getId()+"];");
            return false;
        }
        else{
            // Only iterated holders have an earlier iteration to copy content from.
            if(contentHolder instanceof Iterated){
                Iterated iterated = null;
                boolean hasPred = VersionControlHelper.hasPredecessor((Iterated)contentHolder);
                if(hasPred){
                    iterated = (Iterated)VersionControlHelper.service.predecessorOf((Iterated)contentHolder);
                    ApplicationData corresponding = findCorPredecessorAppData((ContentHolder)iterated, brokenAppData);
                    if(corresponding==null){
                        print("Could not find corresponding ApplicationData in the prev. iteration of ContentHolder["+
                              iterated.getConceptualClassname()+":"+PersistenceHelper.getObjectIdentifier(iterated).getId()+"]");
                        return false;
                    }
                    else{
                        // If the predecessor's ApplicationData points at the same StreamData, that
                        // content is missing too, so copying would change nothing and the
                        // predecessor has to be repaired first.
                        if(corresponding.getStreamData().equals(brokenAppData.getStreamData())){
                            print("ApplicatioData ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"]."+
                                  " Previous Version/Iteration of content is corrupted.  Unable to repair."+
                                  "  Predecessor must be repaired first.");
                            return false;
                        }
                        else{
                            // need to copy information from the corresponding Application Data to
                            // the brokenAppData
                            if(!viewOnly){
                                print("Copying info from A.D ["+PersistenceHelper.getObjectIdentifier(corresponding).getId()+
                                      "] -> ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"]");
                                try{
                                    // Both objects are re-read before the change so the save works
                                    // on their current database state instead of the copies
                                    // fetched during the scan.
                                    ApplicationData newCorrespondingApplicationDataData = (ApplicationData)PersistenceHelper.manager.refresh(corresponding);
                                    ApplicationData freshAppData = (ApplicationData)PersistenceHelper.manager.refresh(brokenAppData);
                                    // The repair only repoints the stream reference; file name and
                                    // size already match, as findCorPredecessorAppData checked.
                                    freshAppData.setStreamData(newCorrespondingApplicationDataData.getStreamData());
                                    freshAppData = (ApplicationData)PersistenceHelper.manager.save(freshAppData);
                                }catch(WTPropertyVetoException pve){
                                    print("Encountered error while saving repaired App. Data ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"]");
                                    return false;
                                }catch(WTException e){
                                    print("Encountered error while saving repaired App. Data ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"]");
                                    return false;
                                }
                                return true;
                            }
                            else{
                                // View-only case: the object is reported as repairable and counted
                                // as repaired, but nothing is saved.
                                print("Able to repair Applicationata with id ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"]");
                                return true;
                            }
                        }
                    }
                }
                else{
                    // A first iteration has no predecessor whose content could be copied.
                    print("ApplicationData ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+
                          "] is referenced by first iteration of ContentHolder ["+
                          contentHolder.getConceptualClassname()+":"+PersistenceHelper.getObjectIdentifier(contentHolder).getId()+"]."+
                          "  Cannot Proceed.");
                    return false;
                }
            }
            else{
                print("ContentHolder  ["+
                      contentHolder.getConceptualClassname()+":"+PersistenceHelper.getObjectIdentifier(contentHolder).getId()+
                      "], which references ApplicationData ["+PersistenceHelper.getObjectIdentifier(brokenAppData).getId()+"] is NOT instance of Iterated."+
                      " Cannot proceed.");
                return false;

            }
        }
    }

    /**
     * Finds links whose role A id equals the predecessor's id and returns the first
     * ApplicationData with the same file name and size as the model. For example, with a model
     * named a.pdf of 1024 bytes, a candidate a.pdf of 2048 bytes is skipped and a.pdf of 1024
     * bytes is chosen. Candidates with a null name are skipped, and null is returned when nothing
     * matches.
     */
    private static ApplicationData findCorPredecessorAppData(ContentHolder predecessor, ApplicationData model) throws WTException{
        QuerySpec querySpec = new QuerySpec(HolderToContent.class);
        querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=",
                                                  PersistenceHelper.getObjectIdentifier(predecessor).getId()),   new int[] { 0, -1 });
        QueryResult result = PersistenceHelper.manager.find(querySpec);
        Enumeration enumeration = result.getEnumeration();
        ApplicationData corresponding = null;
        while(enumeration.hasMoreElements()){
            HolderToContent hToC = (HolderToContent)enumeration.nextElement();
            Persistable object = hToC.getRoleBObject();
            if(object instanceof ApplicationData){
                ApplicationData candidate = (ApplicationData)object;
                String mf = model.getFileName();
                long ms = model.getFileSize();
                String cf = candidate.getFileName();
                long cs = candidate.getFileSize();
                if(mf!=null){
                    if(cf!=null){
                        if(mf.equals(cf) && (ms==cs) ){
                            corresponding = candidate;
                            break;
                        }
                    }
                }else {
                    print("ApplicationData ["+PersistenceHelper.getObjectIdentifier(model).getId()+"] has no filename specified. "+
                          " Not enough information to make repairs.");
                    return corresponding;
                }
            }
        }
        return corresponding;
    }

    /**
     * Requires exactly one link from a holder to the ApplicationData; zero or several links print
     * a message and return null rather than guessing a holder.
     */
    private static ContentHolder findContentHolder(ApplicationData corruptedAppData) throws WTException{
        QuerySpec querySpec = new QuerySpec(HolderToContent.class);
        querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", "=",
                                                  PersistenceHelper.getObjectIdentifier(corruptedAppData).getId()),   new int[] { 0, -1 });
        QueryResult result = PersistenceHelper.manager.find(querySpec);
        if(result.size()<1){
            print("No HolderToContent objects reference ApplicationData with id["+
                  PersistenceHelper.getObjectIdentifier(corruptedAppData).getId()+"].");
            return null;
        }
        else if(result.size()>1){
            print("Multiple HolderToContent objects["+result.size()+"] reference the same ApplicationData with id["+
                  PersistenceHelper.getObjectIdentifier(corruptedAppData).getId()+"].");
            return null;
        }
        else{
            HolderToContent hToC = (HolderToContent)result.nextElement();
            return (ContentHolder)hToC.getRoleAObject();
        }
    }

    /**
     * Applies flags in order, so later ones override earlier ones for viewOnly, and removeMode
     * stays on once set. For example, "-forceRemoveCC -repairAll" ends with viewOnly false and
     * removeMode true, reported as -repairAll mode. Any unknown flag returns false at once.
     */
    private static boolean processArgs(String[] arg){
        boolean ok = true;
        int length = arg.length;
        String mode = null;
        for(int i=0; i<length && ok;i++){
            String param = arg[i];
            if(param.trim().equalsIgnoreCase("-viewOnly")){
                mode = param.trim();
                viewOnly = true;
            }
            else if(param.trim().equalsIgnoreCase("-repairAll")){
                mode = param.trim();
                viewOnly = false;
            }
            else if(param.trim().equalsIgnoreCase("-forceRemoveCC")){
                mode = param.trim();
                viewOnly = true;
                removeMode = true;
            }
            else{
                print("Argument ["+param+"] is not valid");
                return false;
            }
        }
        if(mode==null){
            print("Exiting. Mode of operation is not specified.");
            ok = false;
        }
        if(ok){
            print("Running in ["+mode+"] mode.",true);
        }
        return ok;
    }

    private static void print(String message){
        print(message, false);
    }

    /**
     * In remove mode, only messages with console set to true are printed; otherwise every message
     * is printed.
     */
    private static void print(String message, boolean console){
        if(!removeMode){
            System.out.println(message);
        }
        else if(console){
            System.out.println(message);
        }
    }
    private static void usage(){
        print("CCSRepair v3.0");
        print("Usage:");
        print("  java wt.fv.uploadtocache.CCSRepair [-viewOnly/-repairAll]");
        print("      -viewOnly   Run diagnostics, but make no object ");
        print("                  modifications.[cannot be used with -repairAll]");
        print("      -repairAll  Repair all Content Holders [cannot be used with -viewOnly]");
        print("IMPORTANT: Please save all execution logs for the future reference!!!");
    }

    /**
     * For each unrepaired ApplicationData, it first confirms a single owning holder, then removes
     * the link and the object on the server; objects with no holder, several holders or a lookup
     * error are skipped. Returns the number removed.
     */
    private static int removeCorruptedContent(Vector v){
        int success = 0;
        for(int i=0; i<v.size();i++){
            ApplicationData appData = (ApplicationData)v.elementAt(i);
            ContentHolder contentHolder = null;
            try{
                contentHolder = findContentHolder(appData);
            }catch(WTException e){
                print("Recieved error trying to obtain ContentHolder for ApplicationData ["+
                      PersistenceHelper.getObjectIdentifier(appData).getId()+"]",true);
                e.printStackTrace();
                print("Skipping...");
                continue;
            }
            // findContentHolder returns null for zero or several links; such objects are skipped.
            if(contentHolder==null){
                print("Could not obtain ContentHolder for ApplicationData ["+
                      PersistenceHelper.getObjectIdentifier(appData).getId()+"]. Skipping...",true);
                continue;
            }
            String contentHolderInfo = contentHolder.getClass().getName()+":"+PersistenceHelper.getObjectIdentifier(contentHolder).getId();
            print("Removing content ref. by ApplicationData["+PersistenceHelper.getObjectIdentifier(appData).getId()+
                  "] from Content Holder ["+contentHolderInfo+"]",true);
            try{
                // Removal runs server-side, directly or through remote invocation, so the
                // transaction in serverSide_RemoveContentStructure holds wherever this tool is
                // started.
                boolean rtn = serverRequestor_removeContentStructure(appData);
                if(rtn){
                    success++;
                    print("Success",true);
                }
                else{
                    print("Could not remove.  Please see logs for more information.",true);
                }
            }catch(Exception e){
                print("Could not remove.  Please see logs for more information.",true);
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Calls the server method directly inside the method server; otherwise it invokes it by name
     * with one ApplicationData argument. A WTException raised on the server is rethrown unchanged,
     * and other causes or a RemoteException are wrapped in a WTException using the fcResource
     * PERSISTENCE_ERROR message with the method name as its argument.
     */
    private static boolean serverRequestor_removeContentStructure(ApplicationData appData)  throws WTException{
        if (SERVER) {
            return serverSide_RemoveContentStructure(appData);
        }
        else {
            try {
                Class argTypes[] = new Class[] { ApplicationData.class };
                Object args[] = new Object[] { appData };
                return ((Boolean)RemoteMethodServer.getDefault().invoke("serverSide_RemoveContentStructure",
                        CLASSNAME, null, argTypes, args)).booleanValue();
            }
            catch (InvocationTargetException ite) {
                Throwable e = ite.getTargetException();
                if (e instanceof WTException) {
                    throw (WTException)e;
                }
                Object args[] = new Object[] { "serverSide_RemoveContentStructure" };
                throw new WTException(e, "wt.fc.fcResource", fcResource.PERSISTENCE_ERROR, args);
            }
            catch (RemoteException e) {
                Object args[] = new Object[] { "serverSide_RemoveContentStructure" };
                throw new WTException(e, "wt.fc.fcResource", fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }
    /**
     * Same requestor pattern as above for the no-argument scan method, so null is passed for both
     * the argument types and the arguments.
     */
    private static Vector serverRequestor_getCorruptedAppDataSet()  throws WTException{
        if (SERVER) {
            return serverSide_getAppDataSet();
        }
        else {
            try {
                return (Vector)RemoteMethodServer.getDefault().invoke("serverSide_getAppDataSet",
                                                                      CLASSNAME, null, null, null);
            } catch (InvocationTargetException ite) {
                Throwable e = ite.getTargetException();
                if (e instanceof WTException) {
                    throw (WTException)e;
                }
                Object args[] = new Object[] { "wt.fv.uploadtocache.CCSRepair.serverSide_getAppDataSet" };
                throw new WTException(e, "wt.fc.fcResource", fcResource.PERSISTENCE_ERROR, args);
            } catch (RemoteException e) {
                Object args[] = new Object[] { "wt.fv.uploadtocache.CCSRepair.serverSide_getAppDataSet" };
                throw new WTException(e, "wt.fc.fcResource", fcResource.PERSISTENCE_ERROR, args);
            }
        }
    }

    /**
     * Deletes the HolderToContent link and then the ApplicationData inside one transaction. Any
     * exception before commit leaves ts non-null, so finally rolls back and the exception
     * propagates. It returns false without changes when no link is found.
     */
    public static boolean serverSide_RemoveContentStructure(ApplicationData appData)  throws WTException{
        boolean success = false;
        HolderToContent hToC = findAppDataHolderLink(appData);
        if(hToC==null){
            return success;
        }
        else{
            long id =
                ((ObjectIdentifier)PersistenceHelper.getObjectIdentifier(appData)).getId();
            Transaction ts = new Transaction();
            try {
                ts.start();
                // Both rows are locked inside the transaction before being re-read and removed.
                PersistenceServerHelper.manager.lock(hToC, 0x1e, 1);
                PersistenceServerHelper.manager.lock(appData, 0x1e, 1);
                // The locked link is re-read, so the removal acts on its current state.
                HolderToContent lockedhToC = (HolderToContent)PersistenceServerHelper.manager.restore(hToC);
                PersistenceServerHelper.manager.remove(lockedhToC);
                print("Removing HToC Link for ApplicationData ["+id+"].",true);
                try{
                    ApplicationData lockedAppData = (ApplicationData)PersistenceServerHelper.manager.restore(appData);
                    PersistenceServerHelper.manager.remove(lockedAppData);
                    print("Removing ApplicationData ["+id+"].",true);
                }catch(ObjectNoLongerExistsException onlee){
                    print("ApplicationData ["+id+"]removed by cascade delete.",true);
                }
                ts.commit();
                // Clearing ts marks the commit as done, so the finally block does not roll back.
                ts = null;
                return true;
            }
            finally {
                if(ts!=null){
                    ts.rollback();
                }
            }
        }
    }

    /**
     * Returns the first link whose role B id is the ApplicationData's id, or null if there is
     * none. removeCorruptedContent has already required exactly one such link before this is
     * called.
     */
    private static HolderToContent findAppDataHolderLink(ApplicationData appData) throws WTException{
        QuerySpec querySpec = new QuerySpec(HolderToContent.class);
        Long id = new Long(appData.getPersistInfo().getObjectIdentifier().getId());
        querySpec.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", "=", id), 0, -1);
        QueryResult result = PersistenceHelper.manager.find(querySpec);
        if(result.size()<1){
            System.out.println("App. Data ["+PersistenceHelper.getObjectIdentifier(appData).getId()+
                               "] is not referenced by a Content Holder!!!");
            return null;
        }else{
            return (HolderToContent)result.nextElement();
        }
    }

    /**
     * Writes straight to System.out rather than through print, so these details appear even in
     * remove mode. Number, version, iteration and timestamps are printed only for WTDocument,
     * EPMDocument and WTPart holders; other holders get only the holder id line.
     */
    private static void printAD_info(ApplicationData appData, HolderToContent hToC)  {
        long id =
            ((ObjectIdentifier)PersistenceHelper.getObjectIdentifier(appData)).getId();
        System.out.println("Details for ApplicationData Object with id["+id+"]");
        System.out.println("["+id+"] Referencing ContentHolder: ["+hToC.getRoleAObjectId()+"]");
        ContentHolder holder = hToC.getContentHolder();

        if (holder instanceof WTDocument) {
            WTDocument wtdoc = (WTDocument)holder;
            System.out.println("["+id+"] ContentHolder: Number ["+wtdoc.getNumber()+"],"+
                               " Version ["+wtdoc.getVersionIdentifier().getValue()+"],"+
                               " Iteration ["+wtdoc.getIterationIdentifier().getValue()+"]");
            System.out.println("["+id+"] ContentHolder: Created ["+wtdoc.getPersistInfo().getCreateStamp()+"],"+
                               " Modified ["+wtdoc.getPersistInfo().getModifyStamp()+"].");
        } else if (holder instanceof EPMDocument) {
            EPMDocument epmdoc = (EPMDocument)holder;
            System.out.println("["+id+"] ContentHolder: Number ["+epmdoc.getNumber()+"],"+
                               " Version ["+epmdoc.getVersionIdentifier().getValue()+"],"+
                               " Iteration ["+epmdoc.getIterationIdentifier().getValue()+"]");
            System.out.println("["+id+"] ContentHolder: Created ["+epmdoc.getPersistInfo().getCreateStamp()+"],"+
                               " Modified ["+epmdoc.getPersistInfo().getModifyStamp()+"].");
        } else if (holder instanceof WTPart) {
            WTPart wtpart = (WTPart)holder;
            System.out.println("["+id+"] ContentHolder: Number ["+wtpart.getNumber()+"],"+
                               " Version ["+wtpart.getVersionIdentifier().getValue()+"],"+
                               " Iteration ["+wtpart.getIterationIdentifier().getValue()+"]");
            System.out.println("["+id+"] ContentHolder: Created ["+wtpart.getPersistInfo().getCreateStamp()+"],"+
                               " Modified ["+wtpart.getPersistInfo().getModifyStamp()+"].");
        }
        System.out.println("["+id+"] Real file name ["+appData.getFileName()+"],"+
                           " File size ["+appData.getFileSize()+"] bytes.");
        // Prints the id of the content row this ApplicationData still references, which is the row
        // the scan found missing.
        System.out.println("["+id+"] File reference ["+appData.getStreamData().getObjectId()+"]");
        System.out.println("["+id+"] File ref. Created ["+appData.getPersistInfo().getCreateStamp()+"],"+
                           " Modified ["+appData.getPersistInfo().getModifyStamp()+"].");
        System.out.println("["+id+"] End Details.");
    }
}
