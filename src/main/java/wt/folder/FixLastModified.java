/*
 * Finds iterations of IteratedFoldered classes whose stored Last Modified stamp (modifyStampA2) is
 * later than that of a following iteration on the same branch, reports them and, in UPDATE mode,
 * overwrites them with raw SQL. main runs on the client: it checks that the caller is a site
 * administrator and forwards three to five string arguments through RemoteMethodServer to
 * fixUpCorruptTimestamps. That method turns the arguments into static flags, picks the concrete
 * classes to search, and calls findAndFixBadTimestamps with access enforcement off.
 * findAndFixBadTimestamps reads latest-iteration ids page by page, one transaction per page, and
 * passes each page to processLatesIterations, which groups all iterations by branch and builds the
 * repair statements. The static fields carry the mode flags, counters and per-page SQL between
 * these calls.
 */
package wt.folder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import wt.auth.Authentication;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.history.LocationChangeRecord;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.introspection.ClassInfo;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;

/**
 *  Remote utility to fix corrupted Last Modified values in the database.
 *
 *  For every concrete IteratedFoldered class (or only the one belonging to a given
 *  master class), the latest iterations are read in pages of PAGE_SIZE objects.
 *  For each branch of those objects, iterations whose Last Modified value is later
 *  than that of a following iteration are reported and, in UPDATE mode, set to the
 *  Last Modified value of that following iteration.
 */
public class FixLastModified implements wt.method.RemoteAccess{
   /**
    * Fully qualified name that RemoteMethodServer.invoke uses to find this class on the server.
    */
   private static final String CLASSNAME = FixLastModified.class.getName();
   /**
    * Set by validateArgs, which sets it for both DEBUG and VERBOSE. When set, SQL, the page size
    * and the per-page repair statements are printed.
    */
   private static boolean DEBUG;
   /**
    * Set only by the VERBOSE argument, which also sets DEBUG. It adds a per-object trace.
    */
   private static boolean VERBOSE;
   /**
    * True in MASTER mode, which restricts the search to the one class whose name plus "Master"
    * matches SPECIFIC_MASTER.
    */
   private static boolean SEARCH_SPECIFIC;
   private static String SPECIFIC_MASTER = null;
   /**
    * When set in MASTER mode, it narrows the search to a single master. Long.parseLong converts it
    * to a number while the SQL is built.
    */
   private static String SPECIFIC_MASTER_ID = null;
   /**
    * When false, repair statements are still built, counted and printed, but never executed, so
    * the counters report what would be repaired.
    */
   private static boolean UPDATE;
   /**
    * Incremented once per branch that had at least one out-of-order pair, so an object with two
    * damaged branches counts twice.
    */
   private static int objectsRepaired;
   /**
    * Incremented once for each iteration whose stamp is, or would be, set back.
    */
   private static int iterationsRepaired;
   /**
    * Replaced with a new set for each page, so DEBUG output lists only that page's statements.
    * Because it is a set, identical statements appear once.
    */
   private static Set repairSQL;

   /**
    * Number of latest iterations that are refreshed and processed in one transaction. It is read
    * once, when the class loads, and defaults to 10000.
    */
   private static final int PAGE_SIZE;
   static
   {
     try
     {
       PAGE_SIZE=WTProperties.getLocalProperties().getProperty("wt.folder.pageSizeFixLastModified",10000);
     }
     catch(Exception ex)
     {
       // A static initializer cannot throw checked exceptions, so a failure to read the properties
       // is wrapped, and the class then fails to load.
       throw new ExceptionInInitializerError(ex);
     }
   }

  /**
   * Method main
   *
   * Usage statement:
   *
   *   wt.method.main wt.folder.FixLastModified <ALL | MASTER> <UPDATE | NOUPDATE> <DEBUG | NODEBUG | VERBOSE> [<MasterClassName> [<MasterClassID>]]
   *
   *   @param args
   *
   * @exception Exception
   **/
  public static void main (String[] args ) throws Exception{
    try	{
      RemoteMethodServer rms = RemoteMethodServer.getDefault();
      Authentication.getUserName();

      // The check runs against the exchange (site) container. A user who is not a site
      // administrator exits with status 1 before any server call.
      if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef() ,SessionHelper.getPrincipal()))
      {
        System.out.println("-->  You must login as site administrator  <--");
        System.exit(1);
      }

      Class[] argTypes = {};
      String[] arg_sTypes = {};
      int arg_len=args.length;
      // badArgs always throws, so a wrong count goes to the catch block and ends with status 1.
      if ((args.length<3)||(args.length >5))
              badArgs(args, "Must have 3, 4,  or 5 arguments");
      // Five String slots are always sent, so the reflective signature matches
      // fixUpCorruptTimestamps. Optional arguments that are absent are passed as null.
      argTypes = new Class[5];
      arg_sTypes= new String[5];
      argTypes[0] = String.class;
      arg_sTypes[0] = args[0];
      argTypes[1] = String.class;
      arg_sTypes[1] = args[1];
      argTypes[2] = String.class;
      arg_sTypes[2]  = args[2];
      argTypes[3] = String.class;
      argTypes[4] = String.class;
      arg_sTypes[3] = null;
      arg_sTypes[4] = null;
      if (arg_len>3){
        arg_sTypes[3] = args[3];
      if (arg_len == 5)
        arg_sTypes[4] = args[4];
      }//end if(arg_len>3)
      // A null target invokes the static method by name on the server side.
      rms.invoke("fixUpCorruptTimestamps", CLASSNAME, null,argTypes, arg_sTypes);
    }
    catch (Exception aEx)
    {
      {
        // On the error path the process exits with status 1.
        System.out.println("--> FLM - Exception   " + aEx.getMessage());
        aEx.printStackTrace();
      }
      System.exit(1);
      throw new Exception(aEx);
    }
    finally
    {
      // The process exits with status 0 here; after an exception it has already exited with
      // status 1 from the catch block.
      System.exit(0);
    }
  }//end main

  /**
   * Copies the arguments into the static flags. Each failed check calls badArgs, which throws, so
   * no later check runs.
   */
  private static void validateArgs(String[] args) throws Exception
  {
    if ((args.length < 3) || (args.length > 5))
    {
      badArgs(args, "Less than 3 arguments, or more than 5 arguments specified.");
    }
    else
    {
      // ALL clears the master class, so getClassesToSearch adds every concrete class.
      if (args[0].equalsIgnoreCase("ALL"))
      {
        SEARCH_SPECIFIC = false;
        SPECIFIC_MASTER = null;
      }
      else
        if (args[0].equalsIgnoreCase("MASTER"))
        {
          SEARCH_SPECIFIC = true;
          // MASTER needs at least the master class name in the fourth slot.
          if (args.length >= 4)
          {
            SPECIFIC_MASTER = args[3];
            SPECIFIC_MASTER_ID = null;
            // Calls from fixUpCorruptTimestamps always have length 5 when a master class is given.
            // If no ID was given, args[4] is null, SPECIFIC_MASTER_ID stays null, and every master
            // of the class is searched.
            if (args.length == 5)
              SPECIFIC_MASTER_ID = args[4];
          }//end if
          else
            badArgs(args, "Need 4 or 5 arguments.  Fourth argument must be a master class of an IteratedFoldered type, and fifth argument, if present, must be the ID of the master.");
        }//end else
        else
          badArgs(args, "First arg needs to be ALL or MASTER.");
      if (args[1].equalsIgnoreCase("UPDATE"))
      {
        UPDATE = true;
      }
      else
        if (args[1].equalsIgnoreCase("NOUPDATE"))
        {
          UPDATE = false;
        }
        else
          badArgs(args, "Second arg needs to be UPDATE or NOUPDATE.");
      // DEBUG gives DEBUG only, NODEBUG gives neither, and VERBOSE gives both flags.
      if (args[2].equalsIgnoreCase("DEBUG"))
      {
        DEBUG = true;
        VERBOSE = false;
      }
      else
        if (args[2].equalsIgnoreCase("NODEBUG"))
        {
          DEBUG = false;
          VERBOSE = false;
        }
        else
          if (args[2].equalsIgnoreCase("VERBOSE"))
          {
            DEBUG = true;
            VERBOSE = true;
          }
          else
            badArgs(args, "Third arg needs to be DEBUG, NODEBUG or VERBOSE");
      // fixUpCorruptTimestamps sends five entries whenever a master class is present. ALL combined
      // with a master class is therefore rejected here, even when no ID was given.
      if ((args.length == 5) && (SEARCH_SPECIFIC ==  false))
        badArgs(args, "Fourth argument valid only if first argument is MASTER.");
    }
    // The settings are echoed only after every check has passed, so the output shows what the run
    // will actually use.
    if (VERBOSE)
    {
      printArgs(args);
      System.out.println("--> FLM - SEARCH_SPECIFIC: " + SEARCH_SPECIFIC + "  SPECIFIC_MASTER: " + SPECIFIC_MASTER + "  SPECIFIC_MASTER_ID: " + SPECIFIC_MASTER_ID + "  DEBUG: " + DEBUG + "  UPDATE: " + UPDATE);
    }//end if
  }//end validateArgs

  /**
   * Prints the arguments on one line, separated by spaces. Null entries print as "null".
   */
  private static void printArgs(String[] args)
  {
    System.out.print("Arguments: ");
    for (int i = 0; i < args.length; i++)
      System.out.print(args[i] + " ");
    System.out.println();
  }

  /**
   * Prints the usage text and then always throws, so callers treat a call to it as not returning.
   */
  private static void badArgs(String[] args, String message) throws Exception
  {
    System.out.println("=========================================================");
    System.out.println("== Bad arguments: " + message);
    printArgs(args);
    System.out.println("  java wt.folder.FixLastModified <ALL | MASTER> <UPDATE | NOUPDATE> <DEBUG | NODEBUG | VERBOSE> [<MasterClassName> [<MasterClassID>]]");
    System.out.println("");
    System.out.println("       To fix all objects of all IteratedFoldered sub-types, with minimal debug output, enter:");
    System.out.println("           java wt.folder.FixLastModified ALL UPDATE DEBUG");
    System.out.println("");
    System.out.println("       or, to report on all EPMDocument objects needing repair, with full debug output, enter:");
    System.out.println("           java wt.folder.FixLastModified MASTER NOUPDATE VERBOSE EPMDocumentMaster");
    System.out.println("");
    System.out.println("       or, to vix all WTPart objects associated with WTPartMaster object with ID 12798 with no debug output, enter:");
    System.out.println("           java wt.folder.FixLastModified MASTER UPDATE NODEBUG WTPartMaster 12798");
    System.out.println("=========================================================");
    throw new Exception("Incorrect args specified for FixLastModified");
  }

  /**
   * Remotely invoked entry point: validates the arguments and searches the
   * selected IteratedFoldered classes for corrupted Last Modified values,
   * with access enforcement turned off.
   */
    public static void fixUpCorruptTimestamps(String direction, String updateMode, String debugMode, String masterClass, String masterId) throws Exception
    {
        // Static counters keep their values in the server process between invocations, so they are
        // reset at the start of each run.
        objectsRepaired = 0;
        iterationsRepaired = 0;
        String[] args;
        // The array length records whether a master class was given. validateArgs depends on that
        // length, not on null checks.
        if (masterClass == null)
            args = new String[3];
        else
        {
            args = new String[5];
            args[3] = masterClass;
            args[4] = masterId;
        }
        args[0] = direction;
        args[1] = updateMode;
        args[2] = debugMode;
        validateArgs(args);
        if (VERBOSE)
            System.out.println("--> FLM - FixLastModified(" + direction + ", " + updateMode + ", " + debugMode + ", " + masterClass + ", " + masterId + ")");
        //get all subtypes of iterated fodlered
        Vector iteratedFolderedClasses = DatabaseInfoUtilities.getValidSubClassInfos(IteratedFoldered.class);
        Vector classesToSearch = new Vector();
        if (VERBOSE)
            System.out.println("--> FLM - iteratedFolderedClasses: " + iteratedFolderedClasses.toString());
        // setAccessEnforced returns the previous setting. The finally block restores it even if
        // the search throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            getClassesToSearch(iteratedFolderedClasses, classesToSearch, args);//from the all iterated classes or only the master
            findAndFixBadTimestamps(classesToSearch);
        }//end try
        finally{SessionServerHelper.manager.setAccessEnforced(enforce);}//end finally
    }//end fixUpCorruptTimestamps

    /**
     * For each class, probes its table, selects the ids of latest iterations, and refreshes them
     * in pages of PAGE_SIZE. Each page is handed to processLatesIterations inside its own
     * transaction, and a summary with the counters is printed at the end.
     */
    private static void findAndFixBadTimestamps(Vector classesToSearch) throws Exception
    {
    Connection con = null;
    Object objId = null;
    String sql;
    Transaction transaction = null;
        try {
            sendFeedback("Start of repair utility to fix corrupted Last Modified values");
            // This is the JDBC connection of the current method context. The probe, select and
            // update statements are all created on it.
            con = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();

            //for each iterated foldered class to search
            for (Iterator itr = classesToSearch.iterator(); itr.hasNext();)
            {
              ClassInfo classInfo = (ClassInfo) itr.next();
              String className = classInfo.getClassname();//package included
              // The table name is taken to be the simple class name; for example, wt.part.WTPart
              // becomes WTPart.
              className = className.substring(className.lastIndexOf('.') + 1);
              Statement stmt = con.createStatement();
              // Probe query. If the table cannot be queried, the class is skipped and the loop
              // continues with the next one.
              try{stmt.executeQuery("select idA2A2 from " + className);}//check for valid table
              catch (Exception aEx)
              {
                System.out.println("--> FLM - Can't access table for class: " + className + ".  Will ignore and move on.");
                continue;
              }//end catch
              finally{stmt.close();}

              Object[] iteratedObjectArray = null;
              // The master table name is the simple class name plus "Master", for example
              // WTPartMaster. It is used only when a specific master ID is given.
              String masterClass = className + "Master";
              if ((SEARCH_SPECIFIC == true) && (SPECIFIC_MASTER_ID != null))//for speicfic master and speicfic master ID
              {
                // Long.parseLong rejects a master ID that is not a number with
                // NumberFormatException before the ID is put into the SQL text. The outer catch
                // then prints the stack trace and passes the exception on.
                sql = "SELECT a1.idA2A2 from " + className + " a1," + masterClass + " a2 where a1.idA3masterReference = a2.idA2A2 and a2.idA2A2=" + Long.parseLong(SPECIFIC_MASTER_ID) + " and latestiterationInfo=1";
              }//end if
              else//for all masters
              {
                // Only latest iterations are selected here. processLatesIterations fetches the
                // earlier iterations of each one.
                sql = "SELECT idA2A2 from " + className + " where latestiterationInfo=1";
              }//end else
                if (DEBUG)
                    sendFeedback("--> SQL1: " + sql);
                Statement stmt2 = con.createStatement();
                try{
                ResultSet rs2 = stmt2.executeQuery(sql);

                //process the latest iterations one page per transaction
                boolean more = rs2.next();
                // The cursor is positioned before the loop and advanced inside the page loop. A
                // page ends at PAGE_SIZE rows or when the rows run out, whichever comes first.
                while(more)
                {
                    try
                    {
                    // Each page gets its own transaction. It is committed at the end of the page
                    // and rolled back in finally if anything before the commit throws.
                    transaction = new Transaction();
                    transaction.start();
                    WTSet iteratedObjectsSet = new WTHashSet();

                if (DEBUG)
                    System.out.println("--> FLM - PAGE_SIZE: " + PAGE_SIZE);
                repairSQL = new HashSet();
                      // With 25001 rows and PAGE_SIZE 10000, the pages hold 10000, 10000 and 5001
                      // ids. After a full page the cursor already points at the next unread row,
                      // which the next page reads first.
                      for(int limit = 0; limit < PAGE_SIZE; limit++)
                      {
                        //Get idA2A2 from resultSet
                        long idA2A2 = rs2.getLong(1);
                        ObjectIdentifier objId1 = ObjectIdentifier.newObjectIdentifier(classInfo.getConcreteClass(), idA2A2);
                        if (VERBOSE)
                            System.out.println("--> FLM - limit: " + limit + "  idA2A2: " + idA2A2 + "  objId: " + (objId1 == null ? "null" : objId1.toString()));
                        // refresh loads the full persisted object from its identifier, so the
                        // iteration data and stamps are available.
                        IteratedFoldered aObj = (IteratedFoldered) PersistenceHelper.manager.refresh(objId1);
                        if (VERBOSE)
                        {
                            System.out.println("--> FLM - After refresh  baseObj: " + (aObj == null ? "null" : aObj.toString()));
                        }

                        iteratedObjectsSet.add(aObj);
                        if (VERBOSE)
                            printIteratedFolderedWithTS(aObj);
                        more = rs2.next();
                        if (more == true)
                            continue;
                        else
                            break;
                        }//end for
                      if (iteratedObjectsSet.isEmpty() == false)
                      {
                          processLatesIterations((WTSet) iteratedObjectsSet, con, classInfo, className);
                      }

                    if (DEBUG)
                    {
                      if( repairSQL.isEmpty() == false)
                          sendFeedback("@@@@  Repair SQL  @@@@");
                      for(Iterator iter = repairSQL.iterator(); iter.hasNext();)
                      {
                          String aSQLStmt = (String) iter.next();
                          sendFeedback(aSQLStmt + ";");
                      }//end for
                    }//end if
                    // Setting transaction to null after the commit stops the finally block from
                    // rolling back a committed page.
                    transaction.commit();
                    transaction = null;
                    }
                    finally
                    {
                        if(transaction != null) transaction.rollback();
                    }
                   }//while more

           }
           finally{stmt2.close();}
        }//end for
        // In NOUPDATE mode the same counters are reported as the number of iterations and objects
        // that need repair.
        if (UPDATE)
            sendFeedback("End of repair utility to fix corrupted Last Modified values -- repaired " + iterationsRepaired + " iterations in " + objectsRepaired + " objects.");
        else
            sendFeedback("End of repair utility to fix corrupted Last Modified values -- Report-only mode.  Found " + iterationsRepaired + " iterations in " + objectsRepaired + " objects in need of repair.");
        }//end try
    catch (Exception aEx){aEx.printStackTrace(); throw aEx;}//end catch
    }//end findAndFixBadTimestamps

    /**
     * Adds only concrete classes. In ALL mode every concrete class is added. In MASTER mode the
     * first class whose simple name plus "Master" matches, ignoring case, is added; for example,
     * "wtpartmaster" selects WTPart.
     */
    private static void getClassesToSearch(Vector iteratedFolderedClasses, Vector classesToSearch, String[] args) throws Exception
    {
        for (Iterator iterator = iteratedFolderedClasses.iterator(); iterator.hasNext();)
        {
            ClassInfo classInfo = (ClassInfo) iterator.next();
            if (classInfo.isConcrete())
            {
                String className = classInfo.getClassname();//package included
                className = className.substring(className.lastIndexOf('.') + 1);
                String masterClass = className + "Master";
                if (SEARCH_SPECIFIC ==  false)
                    classesToSearch.add(classInfo);
                else
                    if (masterClass.equalsIgnoreCase(SPECIFIC_MASTER))
                    {
                        classesToSearch.add(classInfo);
                        break;//only one class matches a specific master
                    }//end else
            }//end if
        }//end for
        // In MASTER mode, a name that matches no class ends the run through badArgs.
        if (SEARCH_SPECIFIC && classesToSearch.isEmpty())
            badArgs(args, "No entry found for class " + SPECIFIC_MASTER);
        if (VERBOSE)
            System.out.println("--> FLM - classesToSearch: " + classesToSearch.toString());
    }//end getClassesToSearch

    /**
     * Fetches every iteration of the latest iterations in the page and groups them by branch. It
     * then walks each branch, treating the entry at index j as the one that follows index j-1, and
     * handles each pair whose earlier entry has a later stamp.
     */
    private static void processLatesIterations(WTSet latestItrSet, Connection con, ClassInfo classInfo, String className) throws Exception
    {
        //get all iterations
        QueryResult iterations = VersionControlHelper.service.iterationsOf(latestItrSet, classInfo.getConcreteClass(), true);
        WTSet iterationsSet = new WTHashSet();
        while (iterations.hasMoreElements())
            iterationsSet.add(iterations.nextElement());

        if (iterationsSet.isEmpty() == false)
        {
            // groupByBranch returns one list of references per branch. A null result is treated as
            // having no branches.
            WTArrayList[] iterationVector = VersionControlServerHelper.groupByBranch(iterationsSet);
            int size2 = iterationVector == null ? 0 : iterationVector.length;
            //for i 0 to branches -1 do
            for (int i = 0; i < size2; i++)//for each branch
            {
                // baseObj always holds the entry just before index j. It starts at index 0 and
                // advances to cObj after each step.
                ObjectReference baseRef = (ObjectReference) iterationVector[i].get(0);
                IteratedFoldered baseObj = (IteratedFoldered) baseRef.getObject();
                if (VERBOSE)
                {
                    System.out.println("===============================================");
                    printIteratedFolderedWithTS(baseObj);
                }
                boolean required = false;


                //for j 1 to size - 1 do
                int start2 = 0;
                // start2 is the lowest index still open for repair. After a repair triggered at
                // index j it moves to j, so later backward scans do not go below it.
                for (int j = 1; j < iterationVector[i].size(); j++)
                {
                    Timestamp cModifyStamp = baseObj.getPersistInfo().getModifyStamp();

                    ObjectReference cRef = (ObjectReference) iterationVector[i].get(j);
                    IteratedFoldered cObj = (IteratedFoldered) cRef.getObject();

                    Timestamp otherModifyStamp = cObj.getPersistInfo().getModifyStamp();

                    // A predecessor stamped later than its successor starts a backward scan from
                    // j-1 down to start2.
                    if (cModifyStamp.after(otherModifyStamp))//a flag to tell something needs fixing
                    {
                        ArrayList otherIteratedFoldereds = new ArrayList();
                        otherIteratedFoldereds.add(cObj);
                        // endLimit starts at the stamp of the later iteration and drops to the
                        // stamp of each earlier iteration that is left unchanged. Earlier
                        // iterations are then compared against it.
                        Timestamp endLimit = otherModifyStamp;
                        if (VERBOSE)
                            System.out.println("--> FLM - @@@@@@@@  Modify stamp of iteration " + baseObj.getIterationIdentifier().getValue() + " later than iteration " + cObj.getIterationIdentifier().getValue() + " -- Must set it, and possibly earlier iterations, to " + endLimit.toGMTString());
                        Statement updStmt = con.createStatement();
                        try{
                        int iEnd = j - 1;


                        // For example, with stamps 10, 30, 20, 40 at indices 0 to 3: at j=2, index
                        // 1 (30 > 20) is repaired; index 0 (10) is kept and endLimit becomes 10;
                        // start2 becomes 2. The pair at j=3 (20, 40) is in order.
                        for (int k = iEnd; k >= start2; k--)
                        {
                            ObjectReference wRef = (ObjectReference) iterationVector[i].get(k);
                            IteratedFoldered wObj = (IteratedFoldered) wRef.getObject();
                            Timestamp wModifyStamp = wObj.getPersistInfo().getModifyStamp();


                            // Stamps compared here are the values loaded into memory, not values
                            // changed by earlier updates in this run. That is why endLimit is also
                            // checked.
                            if (wModifyStamp.after(((IteratedFoldered) ((ObjectReference) iterationVector[i].get(k + 1)).getObject()).getPersistInfo().getModifyStamp()) || (wModifyStamp.after(endLimit)))//later than the following iteration or the limit: set it back
                            {


                                long idA2A2 = wRef.getObjectId().getId();
                                printObjectNeedsFixing(wObj, endLimit);
                                // The subselect copies the stored stamp of the iteration at index
                                // j (cRef) when the statement runs. It does not copy endLimit.
                                String fixSQL = "update " + className + " set modifyStampA2=(select modifyStampA2 from " + className + " where idA2A2=" + cRef.getObjectId().getId() + ") where idA2A2=" + idA2A2;//query string to be sent to the database
                                repairSQL.add(fixSQL);
                                if (VERBOSE)
                                    System.out.println("--> FLM - fixSQL: " + fixSQL);

                                // The statement runs only in UPDATE mode. It is still counted and
                                // recorded in repairSQL in report mode.
                                if (UPDATE)
                                    updStmt.executeUpdate(fixSQL);
                                iterationsRepaired++;
                                // The later iteration and every iteration flagged in this scan are
                                // collected for the move-history lookup.
                                otherIteratedFoldereds.add(wObj);
                            }//end if
                            else
                                endLimit = wModifyStamp;//earlier iterations must not be later than this one
                        }//end for

                        // Later triggers on this branch scan no lower than index j.
                        start2 = iEnd + 1;
                        printCrossContainerMoves(cObj, otherIteratedFoldereds);
                        }
                        finally{updStmt.close();}
                        required = true;
                    }//end if

                    if (VERBOSE)
                        printIteratedFolderedWithTS(cObj);

                    // The next pair compares this iteration with the one after it.
                    baseObj = cObj;
                }//end for j
                if (required)//if it did fix some dates.
                {
                    objectsRepaired++;
                }//end if
            }//end for i
        }//end if isEmpty()

    }//end processLatestIteration

    /**
     * Applies only to WTContained iterations. It looks up LocationChangeRecord entries for the
     * given iterations and compares each old container name with the current one. A move is
     * reported only in VERBOSE mode, but the "no container change" line is printed in every mode.
     */
    private static void printCrossContainerMoves(IteratedFoldered aObj, ArrayList allObjects) throws Exception
    {
    // will take an iterathed folder and an array list of iterated folder
    if(VERBOSE)
        System.out.println("--> FLM - Entering printCrossContainerMoves   iteration: " + aObj.toString() + "  History objects: " + allObjects.toString());
    //if it is contained
    if ((aObj instanceof WTContained))
    {
      //Is done only for iterated items that are contained
        QueryResult result = getMoveHistories(allObjects);
        ArrayList oldContainers = new ArrayList();
        while (result.hasMoreElements())
        {
            // Because appendClassList is called with selection on, each row is a Persistable
            // array, and the record is at index 0.
            Persistable[] pArray = (Persistable[]) result.nextElement();
            LocationChangeRecord r = (LocationChangeRecord) pArray[0];//Cast each persistable to a location change record.
            String oldContainer = r.getOldContainerName();
            oldContainers.add(oldContainer);//keep adding to it.
        }//end for elements

        //Test for same container.
        boolean containerMove = false;
        //if all same, no move
        String curContainerName = ((WTContained) aObj).getContainerName();
        String prevContainerName = null;
        for (Iterator j = oldContainers.iterator(); j.hasNext();)
        {
            String oldContainerName = (String) j.next();
            // Any old name that differs marks a move. prevContainerName ends up as the last
            // differing name found.
            if(curContainerName.equals(oldContainerName) == false)
            {
                containerMove = true;
                prevContainerName = oldContainerName;
            }
        }

        if ((containerMove == true) && (oldContainers.isEmpty() == false))
        {
            if (VERBOSE)
                System.out.println("--> FLM - Container move found.  Current container: " + curContainerName + "  Previous container: " + prevContainerName + "  " + getHistoryObjectsAsString(allObjects));
        }//end if
        else
            System.out.println("--> FLM - No container change found for " + getHistoryObjectsAsString(allObjects));
    }//end if iterated is instance of
    }//end printCrossContainerMoves

    /**
     * Joins the toString of each object, each preceded by two spaces. An empty list gives an empty
     * string.
     */
    private static String getHistoryObjectsAsString(ArrayList allObjects) throws Exception
    {
        String str_op = new String();
        for (int i = 0; i < allObjects.size(); i++)
        {
            IteratedFoldered ip= (IteratedFoldered) allObjects.get(i);
            str_op += "  " + ip.toString();
        }//end for

        return str_op;

    }//end getHistoryObjectsAsString


    /**
     * Builds one query that returns the LocationChangeRecord entries whose objectReference.key.id
     * is any of the ids from getOids. The class index from appendClassList ties the condition to
     * that class.
     */
    private static QueryResult getMoveHistories(ArrayList allObjects) throws Exception
    {
        QuerySpec queryspec = new QuerySpec();
        int j = queryspec.appendClassList(LocationChangeRecord.class, true);
        SearchCondition sc = new SearchCondition(LocationChangeRecord.class, "objectReference.key.id", getOids(allObjects));
        queryspec.appendWhere(sc, new int[] {j});
        QueryResult qr = PersistenceHelper.manager.find(queryspec);
        return qr;

    }//end getMoveHistories

    /**
     * Returns the database ids of the given objects in list order.
     */
    private static long[] getOids(ArrayList objs) throws Exception
    {
        int arrSize = objs.size();
        long[] oids = new long[arrSize];
        for (int i = 0; i < arrSize; i++)
        {
            Persistable baseObj = (Persistable) objs.get(i);
            ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier((Persistable) baseObj);
           oids[i] = objId.getId();
        }//end for
        return oids;
    }//end getOids

    /**
     * Prints the id, name, version.iteration, branch id and the create, modify and update stamps
     * in GMT. For an object that is not Versioned the version part is empty, so iteration 3 prints
     * as ".3".
     */
    private static void printIteratedFolderedWithTS(IteratedFoldered aObj)
    {
        PersistInfo pi = aObj.getPersistInfo();
        Timestamp create = pi.getCreateStamp();
        Timestamp modify = pi.getModifyStamp();
        Timestamp update = pi.getUpdateStamp();
        String version_name = "";
        if (aObj instanceof wt.vc.Versioned)
        {
            wt.vc.Versioned obj = (wt.vc.Versioned)aObj;
            version_name = obj.getVersionIdentifier().getValue();
        }//end if
        System.out.println("--> FLM - iterObj: " +  aObj.getPersistInfo().getObjectIdentifier().getId() +  " (" + aObj.getName() + ") " +
                          version_name + "." +
                          aObj.getIterationIdentifier().getValue() + " " + aObj.getIterationInfo().getBranchId() +
                          " timestamps:   " +
                          create.toGMTString() + "  --  " + modify.toGMTString() + "  --  " +
                          update.toGMTString() + "  --  ");
    }//end printIteratedFolderedWithTS

    /**
     * Prints the current stamp next to the proposed one, which is the endLimit passed in at that
     * point of the scan.
     */
    private static void printObjectNeedsFixing(IteratedFoldered aObj, Timestamp newModifyStamp)
    {
        String version_name = "";
        if (aObj instanceof wt.vc.Versioned)
        {
            wt.vc.Versioned obj = (wt.vc.Versioned)aObj;
            version_name = obj.getVersionIdentifier().getValue();
        }//end if
        System.out.println("--> FLM - Object needs fixing: " + aObj.toString() + " (" + aObj.getName() + ") " +
                          version_name + "." +
                          aObj.getIterationIdentifier().getValue() +
                          "      Current Last Modified: " + aObj.getPersistInfo().getModifyStamp().toGMTString() +
                          "      New Last Modified:   " + newModifyStamp.toGMTString() );
    }//end printObjectNeedsFixing

  /**
   * Every progress line carries the same prefix, which makes the output easy to filter.
   */
  private static void sendFeedback(String feedback)
  {
    System.out.println("--> FLM - ## FixLastModified ##   " + feedback);
  }//end sendFeedback

}//end Class Deffinition
