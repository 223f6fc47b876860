package wt.load;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.WTObject;
import wt.feedback.StatusFeedback;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.ContainerPath;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.recent.RecentlyVisitedHelper;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This class is intended to load data into the database.
 * This class only runs on the server.
 */
public class StandardLoadService extends StandardManager implements LoadService, Serializable {

  private static final Logger logger = LogR.getLogger(StandardLoadService.class.getName());

  private static final String RESOURCE = "wt.load.loadResource";
  private static final String CLASSNAME = StandardLoadService.class.getName();
  
  /** Set verbose to report status messages to the server log */
  private static final boolean VERBOSE;    
  
  /** 
   * When true, all rows of a data file are loaded inside one enclosing
   * transaction; each row still runs in its own nested transaction.
   */
  private static final boolean ONE_TRANSACTION;
  
  private static final String SERVICE_NAME = "LoadService";
  
  static {
    try {
      WTProperties properties = WTProperties.getLocalProperties();
              
      // Whether or not to send detailed info to the log.
      VERBOSE = properties.getProperty("wt.load.verboseServer",false);
          
      // A missing property means each row commits independently.
      ONE_TRANSACTION = properties.getProperty("wt.load.oneTransactionBlock", false);    
    }   
    catch (Throwable t) {
      System.err.println(SERVICE_NAME + ": Error reading wt.load.* properties");
      t.printStackTrace(System.err);
      // Any failure reading properties makes the class unusable rather than running with unknown
      // flags.
      throw new ExceptionInInitializerError(t);
    }     
  }

  /** Flag for verbose debugging info. **/
  private static boolean DEBUG = true;
  private static final String COMMAND_LINE = "Command line";

  public String getConceptualClassname() {
    return CLASSNAME;
  }
  
  /**
   * Initializes a StandardLoadService.
   * 
   * @return the service.
   * @throws WTException
   * @see wt.util.WTException
   */
  public static StandardLoadService newStandardLoadService() throws WTException {
    final StandardLoadService service= new StandardLoadService();
    service.initialize();
    return service;
  }
    
  /**
   * Called on the server to perform the actual load operation.
   * @param dataFileName File name of the source data file.
   * @param mapFileName File name of the mapping file.
   * @param className Name of the mapping group in the map file.
   * @param inputdelimiter Separator for input data fields.
   * @param outputdelimiter Separator for output data fields.
   * @param userName user name to set as principal
   * @param inputs an optional additional set of name value pairs to be used for the invocation
   */
  public void load(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs) throws WTException{
	  // Uses the wt.load.oneTransactionBlock property as the default for whether a file loads in
	  // one enclosing transaction.
	  load(dataFileName, mapFileName, className, inputdelimiter, outputdelimiter, userName, inputs, ONE_TRANSACTION);
  }
  
  /**
   * Called on the server to perform the actual import operation from a delimited data file.
   */
  public void importData(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs) throws WTException {
            
    if (VERBOSE) {
      LoadServerHelper.printMessage(SERVICE_NAME + ": Starting preload processing");
    }
    
    // set the thread's principal to the given user
    initializeUser(userName);
    
    // keep loaded objects out of the recently visited list
    setBypassRecent(true);
        
    DataMap datamap = new DataMap(mapFileName, "~"); 
	
    if (VERBOSE) {
      LoadServerHelper.printMessage(SERVICE_NAME + ": Starting load processing");
    }
    
    String inputLine = null;
    FileInputStream fis = null;
    BufferedReader bis = null;
    int lineNumber = 0;
    StringBuffer failedLines = new StringBuffer();
    Transaction t = new Transaction();
    
    try  {
    	// With one enclosing transaction, a WTException from any row rolls back all rows already
    	// loaded from this file.
    	if (ONE_TRANSACTION)
    		t.start();
    	initiateCache();
    	fis = new FileInputStream(dataFileName);
    	bis = new BufferedReader(new InputStreamReader(fis));
    	while ((inputLine=bis.readLine()) != null) {
    		++lineNumber;
            // send progress feedback back to the client
            Object[] params = new Object[] {dataFileName, String.valueOf(lineNumber) };
            MethodContext.getContext().sendFeedback(new StatusFeedback(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_STATUS, params)));

            boolean entryline = inputLine.startsWith("#");
    		if (entryline) { // ignore this line - its a comment
    			continue;
    		}

    		// remove any whitespace from either end of the inputLine
    		inputLine = inputLine.trim();

    		// ignore empty lines
    		int lineLength = inputLine.length();
    		if (lineLength == 0) continue;

            try {
    		  importData(inputLine, datamap, inputs, inputdelimiter, outputdelimiter, lineNumber, dataFileName, failedLines);
            }
            catch (WTException e) {
              if (ONE_TRANSACTION) t.rollback();
              // Nulled so the finally block does not roll back a second time.
              t = null;
              throw e;
            }
    	} // end of while reading lines from the input file
    	
    	if (ONE_TRANSACTION) {
      	  if (t != null) t.commit();
      	  t = null;
     	}
    }
    catch (IOException e) {
      // The load is suspect, abort it, and throw a descriptive server side error
      printStackTrace(e);
      LoadServerHelper.printMessage(SERVICE_NAME + " exception attempting import: " + e);
      Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
            params));
    } catch (NoSuchMethodException e) {
      // The load is suspect, abort it, and throw a descriptive server side error
      printStackTrace(e);
      LoadServerHelper.printMessage(SERVICE_NAME + " exception attempting import: " + e);
      Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
              params));
    } catch (NullPointerException e) {
      printStackTrace(e);
      LoadServerHelper.printMessage(SERVICE_NAME + " exception attempting import: " + e);
      Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
              params));
    } catch (ClassNotFoundException e) {
      printStackTrace(e);
      LoadServerHelper.printMessage(SERVICE_NAME + " exception attempting import: " + e);
      Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
            params));
    } finally {
    	// Reached with t set only when the loop exited by an exception other than WTException,
    	// undoing the whole file.
    	if (ONE_TRANSACTION)
    		if (t != null) t.rollback();
            
    	removeCache();
          
    	try {
    		if (bis != null)
    			bis.close();
    		if (fis != null)
    			fis.close(); // close the open file
    	} catch (IOException e) {
    		LoadServerHelper.printMessage(SERVICE_NAME + ": File Read Error: " + e);
    		Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
    		throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR, params));
    	}

    	setBypassRecent(false); 
    }

    // Reported only after a normal finish, once the file is closed.
    if (failedLines.length() > 0) {
    	Object[] params = new Object[] {failedLines.toString(), dataFileName};
    	throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_WARNING, params));
    }
     
  }
  
  /**
   * Processes one data line: the first field selects a map entry, the rest become name/value
   * pairs, and the mapped static method is invoked in its own transaction. Row failures are added
   * to failedLines; format and reflection errors throw WTException.
   */
  static void importData(String inputLine, DataMap datamap, Hashtable inputs, String inputdelimiter, String outputdelimiter, int lineNumber, String dataFileName, StringBuffer failedLines) throws WTException, ClassNotFoundException, NoSuchMethodException {
  	
  	String token = null;
  	Boolean result;
  	
  	boolean obscure_last_delim = false;
  	// A trailing delimiter produces no final token, so an empty value is appended below to keep
  	// later fields aligned.
  	if (inputdelimiter != null && inputLine.endsWith(inputdelimiter)) {
  		obscure_last_delim = true;
  	}
  	
 	wtStringTokenizer st;  		
  	if (inputdelimiter != null)
	    st = new wtStringTokenizer(inputLine, inputdelimiter);
	else
		st = new wtStringTokenizer(inputLine);
	
	if (st.hasMoreTokens()) {
		token = st.nextToken();
	}
      
	// add everything else on this inputLine to a Vector (the "valuelist")
	Vector valuelist = new Vector();
	while (st.hasMoreTokens()) {
		valuelist.addElement(st.nextToken());
	}
	if (obscure_last_delim == true) {
		valuelist.addElement("");
	}
    
	if (VERBOSE) {
		System.out.println(SERVICE_NAME + ": Vector valuelist with " + valuelist.size() + " elements: " + valuelist.toString());
	}
    
  	// set up a hash table and put the field names as "name"
  	// and the field values as "value" (real name=value pairs)
  	// fill up the hash table with the data from the vector
  	Hashtable nvHash = datamap.makeNvHash(token, outputdelimiter, valuelist);
  	  
  	String call = datamap.getCallMap(token, outputdelimiter);

  	if (VERBOSE)
  		System.out.println(SERVICE_NAME + ": Getting current user.");
    
  	String initialPrincipal = (String) SessionMgr.getPrincipal().getName();
    
  	if (VERBOSE)
  		System.out.println(SERVICE_NAME + ": Current user is <" + initialPrincipal +">.");
  	// A missing call mapping is reported here as a datafile/mapfile format problem.
  	if (nvHash == null || call == null || call.equals("")) {
  		// failed to create name-value pairs or to get the method name from the
		// datafile or mapfile -- stop processing
		LoadServerHelper.printMessage(SERVICE_NAME + ": " + outputdelimiter + "/" + call + " not completed due to datafile/mapfile format problems.");
		// throw WTException
		Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
		throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
			params));
    }

    int lastDotPos = call.lastIndexOf('.');
    String methodPath = call.substring(0, lastDotPos);
    String methodName = call.substring(lastDotPos+1);
    
    if (VERBOSE) {
      System.out.println(SERVICE_NAME + ": methodPath = <" + methodPath+ "> method name = <" + methodName + ">");
    }

    Class clas = Class.forName(methodPath);
    Class[] args = {Hashtable.class, Hashtable.class, Vector.class};
    Vector returnValue = new Vector();
    Object[] args1 = {nvHash, inputs, returnValue};
                                
    Method method = clas.getMethod(methodName, args);
    
    Transaction t = new Transaction();
    
    // Runs in a nested transaction when the caller started an enclosing one; a false result rolls
    // back only this row.
    try {
    	t.start();
        
    	// have this single call run within its own transaction
    	result = (Boolean) method.invoke(null, args1);
	
    	if (result.booleanValue()) {
    		t.commit();
    	}
    	else {
    		t.rollback();
    	}
    	// Nulling t marks the row transaction as finished so the finally block leaves it alone.
    	t = null;          
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    	Throwable target = e;
    	if (e instanceof InvocationTargetException) {
    	    target = ((InvocationTargetException)e).getTargetException();
    	}
    	LoadServerHelper.printMessage(SERVICE_NAME + ":  exception importing line: " + target);
    	// throw WTException
    	Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
    	throw new WTException(target, WTMessage.getLocalizedMessage(RESOURCE,
                                      loadResource.IMPORT_ERROR,
                                      params));
    } finally {
    	if (t != null) t.rollback();
    }
    
    // report the outcome of this line
    printLoadData(result, nvHash, token, outputdelimiter, call, lineNumber, returnValue);

    // restore the initial principal under which this thread should run
    LoadServerHelper.changePrincipal(initialPrincipal);
    
    // Unboxing throws NullPointerException if the invoked method returned null.
    if (!result) {
        if (failedLines.length() > 0) failedLines.append(", ");
        failedLines.append(String.valueOf(lineNumber));
    }
  
  }



    /**
     * Called on the server to perform the actual load operation.
     * @param dataFileName File name of the source data file.
     * @param mapFileName File name of the mapping file.
     * @param className Name of the mapping group in the map file.
     * @param inputdelimiter Separator for input data fields.
     * @param outputdelimiter Separator for output data fields.
     * @param userName user name to set as principal
     * @param inputs an optional additional set of name value pairs to be used for the invocation
     * @param oneTransaction When true, the entire list of records for a single input file are all
     * done in one transaction.
     */
    public void load(String dataFileName, String mapFileName, String className, String inputdelimiter, String outputdelimiter, String userName, Hashtable inputs, boolean oneTransaction) throws WTException {
      
      FileInputStream fis = null;
      BufferedReader bis = null;
      int lineNumber = 0;
      String failedLines = "";
      MethodContext mc = MethodContext.getContext();


      DataMap datamap = null;
      Transaction t = new Transaction();
      
      if (VERBOSE) {
    	  LoadServerHelper.printMessage(SERVICE_NAME + ": Starting preload processing");
      }
    
      // set the thread's principal to the given user
      initializeUser(userName);

      // keep loaded objects out of the recently visited list
      setBypassRecent(true); 	
    
      datamap = new DataMap(mapFileName, "~");
	  
      if (VERBOSE) {
    	  LoadServerHelper.printMessage(SERVICE_NAME + ": Starting load processing");
      }
      
      try {
        if (oneTransaction)
          t.start();
          
  	    initiateCache();

    	String token = null;
    	String inputLine;
    	
    	fis = new FileInputStream(dataFileName);
        bis = new BufferedReader(new InputStreamReader(fis));
        
    	while ((inputLine=bis.readLine()) != null) {
          ++lineNumber;
          
          Object[] params = new Object[] {dataFileName, String.valueOf(lineNumber) };
          mc.sendFeedback(new StatusFeedback(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_STATUS, params)));
	        
          boolean entryline = inputLine.startsWith("#");
	      if (entryline) {	// ignore this line - its a comment
	        continue;
	      }
          
	      // remove any whitespace from either end of the inputLine
	      inputLine = inputLine.trim();
	    
	      // ignore empty lines
	      int lineLength = inputLine.length();
      
	      if (lineLength == 0) {
	        continue;
	      }
          
	      boolean obscure_last_delim = false;
	      if (inputdelimiter != null && inputLine.endsWith(inputdelimiter)) {
	        obscure_last_delim = true;
	      }
      
	      wtStringTokenizer st;
	      
	      // A null delimiter selects the default tokenizer.
	      if (inputdelimiter != null)
	        st = new wtStringTokenizer(inputLine, inputdelimiter);
	      else
	        st = new wtStringTokenizer(inputLine);
	      
	      // The first field names the mapping entry; on a line with no tokens, token keeps the
	      // value from the previous line.
	      if (st.hasMoreTokens()) {
	        token = st.nextToken();
	      }
          
          // add everything else on this inputLine to a Vector (the "valuelist")
          Vector valuelist = new Vector();
          while (st.hasMoreTokens()) {
            valuelist.addElement(st.nextToken());
          }
          // A trailing delimiter produces no final token from the tokenizer, so an empty value is
          // appended to keep the field count aligned with the map. Example: "part~A~" gives token
          // "part" and values ["A", ""].
          if (obscure_last_delim == true) {
            valuelist.addElement("");
          }
          
          if (VERBOSE) {
              System.out.println(SERVICE_NAME + ": Vector valuelist with " + valuelist.size() + " elements: " + valuelist.toString());
          }
          
          // set up a hash table and put the field names as "name"
          // and the field values as "value" (real name=value pairs)
          // fill up the hash table with the data from the vector
          Hashtable nvHash = datamap.makeNvHash(token, outputdelimiter, valuelist);
          
          
          String call = datamap.getCallMap(token, outputdelimiter);

        	if (VERBOSE)
          		System.out.println(SERVICE_NAME + ": Getting current user.");
          
        	String initialPrincipal = (String) SessionMgr.getPrincipal().getName();
          
        	if (VERBOSE)
          		System.out.println(SERVICE_NAME + ": Current user is <" + initialPrincipal +">.");
          	
        	// A missing call mapping is reported here as a datafile/mapfile format problem.
        	if (nvHash == null || call == null || call.equals("")) {
             // failed to create name-value pairs or to get the method name from the
        	  // datafile or mapfile -- stop processing
              LoadServerHelper.printMessage(SERVICE_NAME + ": " + outputdelimiter + "/" + call + " not completed due to datafile/mapfile format problems.");
              // throw WTException
              Object[] params1 = new Object[] {String.valueOf(lineNumber), dataFileName};
              throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR, params1));   
            }

        
            // The call string is split at its last dot into class and method. Example: "a.b.C.run"
            // gives class "a.b.C" and method "run"; a string with no dot makes substring(0, -1)
            // throw.
            int lastDotPos = call.lastIndexOf('.');
            String methodPath = call.substring(0, lastDotPos);
            String methodName = call.substring(lastDotPos+1);

            
            // get a class object for this data file
          
          
            
            if (VERBOSE) {
        	  System.out.println("LoadService: methodPath = <" + methodPath+ "> method name = <" + methodName + ">");
          }

            Class clas = Class.forName(methodPath);
          Class[] args = {Hashtable.class, Hashtable.class, Vector.class};
          Object[] args1 = {nvHash, inputs, new Vector()};
          Boolean result;
          Vector returnValue = (Vector)args1[2];
          
          // The target must be a public static method taking (Hashtable, Hashtable, Vector) and
          // returning Boolean; it is invoked with a null receiver.
          Method method = clas.getMethod(methodName, args);
       
          // Each row runs in its own transaction, committed only when the method returns true and
          // rolled back on false or on any exception.
          Transaction t2 = new Transaction();
          try {
            t2.start();
            
              // have this single call run within its own transaction
              result = (Boolean)method.invoke(null, args1);
              
              if (result.booleanValue()) {
                t2.commit();
              }
              else {
            	t2.rollback();
              }
              // Clearing t2 after commit or rollback stops the finally block from rolling it back
              // a second time.
              t2 = null;          
            } catch (IllegalAccessException e) {
          	// On a reflection failure the enclosing file transaction is rolled back here and
          	// nulled so the outer finally does not roll it back again.
          	if (oneTransaction) {
                t.rollback();
                t = null;
        	  }
          	LoadServerHelper.printMessage(SERVICE_NAME + ": method from datafile not accessible: " + e);
          	// throw WTException
            Object[] params1 = new Object[] {String.valueOf(lineNumber), dataFileName};
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                                        params1));
            } catch (IllegalArgumentException e) {
          	if (oneTransaction) {
                t.rollback();
                t = null;
        	  }
          	LoadServerHelper.printMessage(SERVICE_NAME + ": arguments for method from datafile not compatible with this usage: " + e);
          	// throw WTException
            Object[] params1 = new Object[] {String.valueOf(lineNumber), dataFileName};
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                                        params1));
            } catch (InvocationTargetException e) {
          	if (oneTransaction) {
                t.rollback();
                t = null;
        	  }
          	Throwable target = e;
		    if (e instanceof InvocationTargetException) {
		        target = ((InvocationTargetException)e).getTargetException();
		    }
          	LoadServerHelper.printMessage(SERVICE_NAME + ": method from datafile threw an exception: " + target);
          	// throw WTException
            Object[] params1 = new Object[] {String.valueOf(lineNumber), dataFileName};
            throw new WTException(target, WTMessage.getLocalizedMessage(RESOURCE,
                                loadResource.IMPORT_ERROR,
                                params1));
            } finally {
              if (t2 != null) t2.rollback();
            }
            
            
            // report the outcome of this line
            printLoadData(result, nvHash, token, outputdelimiter, call, lineNumber, returnValue);

            // restore the initial principal under which this thread should run
            LoadServerHelper.changePrincipal(initialPrincipal);
            
            // Failed rows do not stop the load; their line numbers are collected as "3, 7, 12" and
            // reported together once the file is closed.
            if (result == null || result.booleanValue() == false) {
                if (failedLines.length() > 0) failedLines = failedLines + ", ";
                failedLines = failedLines + String.valueOf(lineNumber);
            }

          } // end of while reading lines from the input file
          
          // The enclosing transaction is committed only after every row has run; any exception
          // leaves t set and the finally block rolls it back.
          if (oneTransaction) {
          	  if (t != null) t.commit();
          	  t = null;
         	}
          
      }
      catch (IOException e) {
          // The load is suspect, abort it, and throw a descriptive server side error
          printStackTrace(e);
          LoadServerHelper.printMessage(SERVICE_NAME + ": File Read Error: " + e);
          Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
          throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                params));
      } catch (NoSuchMethodException e) {
          // The load is suspect, abort it, and throw a descriptive server side error
        printStackTrace(e);
        LoadServerHelper.printMessage(SERVICE_NAME + ": method from datafile not found: " + e);
        Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                params));
      } catch (NullPointerException e) {
        printStackTrace(e);
        LoadServerHelper.printMessage(SERVICE_NAME + ": method or data were null: " + e);
        Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                params));
      } catch (ClassNotFoundException e) {
        printStackTrace(e);
        LoadServerHelper.printMessage(SERVICE_NAME + ": method to call not found: " + e);
        Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
        throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                params));
      } finally {
          // Rollback here runs only when the loop did not reach the commit, so a partial file load
          // is undone as a whole.
          if (oneTransaction)
            if (t != null) t.rollback();
          
          removeCache();
          
          try {
        	  if (bis != null)
        		  bis.close();
        	  if (fis != null)
        		  fis.close(); // close the open file
          } catch (IOException e) {
        	LoadServerHelper.printMessage(SERVICE_NAME + ": File Read Error: " + e);
  	        Object[] params = new Object[] {String.valueOf(lineNumber), dataFileName};
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_ERROR,
                params));
          }

          // Restores normal recently-visited tracking, turned on before the load started.
          setBypassRecent(false);  
        }

        // Reached only when the load finished normally, so the failed-lines report replaces no
        // other exception.
        if (failedLines.length() > 0) {
          Object[] params = new Object[] {failedLines, dataFileName};
          throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, loadResource.IMPORT_WARNING, params));
        }
      }

  /**
   * Called on the server to perform the actual load operation with an IXB data format.
   * 
   * @param dataFileName Name of the file to get the data from.
   * @param mapFileName Name of the mapping file.
   * @param className Name of the mapping group in the map file. 
   * @param userName user name to set as principal
   * @param inputs an optional additional set of name value pairs to be used for the invocation
   * @param streamer Object holding the input data.
   */
  public void load(final String dataFileName, 
                   final String mapFileName, 
                   final String className, 
                   final String userName,
                   final Hashtable inputs,
                   final IXBStreamer streamer) throws WTException {
    
    if (VERBOSE) {
      LoadServerHelper.printMessage(SERVICE_NAME + ": Starting preload processing");
    }
    
    initializeUser(userName);
    
    // Any exception in this IXB load is printed and passed to the caller as a WTException.
    try {
      String streamer_key = null;
      if ( streamer != null ) {
    	streamer_key = streamer.getFile().getAbsolutePath();
      }

      // keep loaded objects out of the recently visited list
      setBypassRecent(true); 	
      boolean validate = true;
      IXBExpImpStatus expImpStatus = new IXBExpImpStatus();
      ImportHandler ourimporthandler = new ImportHandler(expImpStatus, dataFileName);
	
      // Only backslash separators are recognized; with none, off is -1 and the whole name is kept.
      int off = dataFileName.lastIndexOf("\\");
      String shortName = dataFileName.substring(off + 1);
      System.out.println("Processing data file: " + dataFileName);
	  
      // this should be the new instance of the document which is to be imported.
      IxbDocument xd = IxbHelper.newIxbDocument(new FileInputStream(dataFileName), true);

      WTContainerRef m;
      // inputs must not be null; CONT_PATH selects the target container.
      String contPath = (String)(inputs.get("CONT_PATH"));
      System.out.println("Getting container path= '" + (contPath == null ? "" : contPath) + "'");
            
      // Without a container path, the classic container is used, or the exchange container if the
      // classic one does not exist.
      if (contPath == null) {
    	  if (!InstalledProperties.isInstalled("Windchill.WindchillPDM")) {
    		  System.out.println("ERROR: Container path not set for this file, contact the author of the loadFile");
    		  System.out.println("FIX THE LOAD FILE SET!");
    	  }
    	  try {
	        System.out.println("Using the Windchill PDM container. If it doesn't exist will use the exchange instead.");
    		m = WTContainerHelper.getClassicRef();
	      }
	      catch ( ClassicContainerNotFoundException ex ) {
    		if ( DEBUG ) System.out.println("Could not find Windchill PDM container, using exchange instead");
    		m = WTContainerHelper.getExchangeRef();
	      }
      }
      else { 
	      m = WTContainerHelper.service.getByPath(contPath); //Container that we want
      }
	  
      // A failure to resolve the path is only logged; the import still proceeds with container m.
      try {
		  ContainerPath containerPath = WTContainerHelper.getContainerPath(m);
		  System.out.println("Using container with path= '" + ((containerPath == null ) ? "" : containerPath.getExternalForm()) + "'");
      }	catch (Exception e) { 
    	  System.out.println("Using container " + (m) );
		  System.out.println("Error getting container path for target container:");
		  e.printStackTrace();
      }
      
      Importer importer = IxbHelper.newImporter(ourimporthandler,m ,IxbHelper.STANDARD_DTD, streamer_key, null, null, null, new Boolean(validate), new Boolean(true));
      
      // pass the command line arguments to the importer
      importer.generalContext.put(COMMAND_LINE, inputs);
      if (VERBOSE)
    	  LoadServerHelper.printMessage("StandardLoadService: command line in importer=" + importer.generalContext.get("Command line"));
          
      ourimporthandler.userLogLevel = 10;

      importer.doImport(xd); //DO IXB STUFF HERE
      importer.finalizeImport();


    } catch (Exception e) {
    	e.printStackTrace();
    	if (e instanceof WTException) throw (WTException) e;
    	throw new WTException(e);
    } finally {
      setBypassRecent(false); 
    }
  }

  /**
   * Called on the server to perform the actual import operation.
   */
  public void importData(String dataFileName, String mapFileName, String className, String userName, Hashtable inputs, final IXBStreamer streamer) throws WTException {
    
    if (VERBOSE) {
      LoadServerHelper.printMessage(SERVICE_NAME + ": Starting preload processing");
    }
    
    // set the thread's principal to the given user
    initializeUser(userName);
    
    // Unlike load, only FileNotFoundException is converted here; other WTExceptions propagate
    // unchanged.
    try {
      String streamer_key = null;
      if ( streamer != null ) {
    	streamer_key = streamer.getFile().getAbsolutePath();
      }

      // keep loaded objects out of the recently visited list
      setBypassRecent(true); 	
      boolean validate = true;
      IXBExpImpStatus expImpStatus = new IXBExpImpStatus();
      ImportHandler ourimporthandler = new ImportHandler(expImpStatus, dataFileName);
	
      int off = dataFileName.lastIndexOf("\\");
      String shortName = dataFileName.substring(off + 1);
      System.out.println("Processing data file: " + dataFileName);
	  
      // this should be the new instance of the document which is to be imported.
      IxbDocument xd = IxbHelper.newIxbDocument(new FileInputStream(dataFileName), true);

      String contPath = (String)(inputs.get("CONT_PATH"));
      System.out.println("Getting container path= '" + (contPath == null ? "" : contPath) + "'");
      WTContainerRef m;
      if (contPath == null) {
    	  if (!InstalledProperties.isInstalled("Windchill.WindchillPDM")) {
    		  System.out.println("ERROR: Container path not set for this file, contact the author of the loadFile");
    		  System.out.println("FIX THE LOAD FILE SET!");
    	  }
	      try {
		      System.out.println("Using the Windchill PDM container. If it doesn't exist will use the exchange instead.");
		      m = WTContainerHelper.getClassicRef();
	      }
	      catch ( ClassicContainerNotFoundException ex ) {
    		if ( DEBUG ) System.out.println("Could not find Windchill PDM container, using exchange instead");
    		m = WTContainerHelper.getExchangeRef();
	      }
      }
      else {
	      m = WTContainerHelper.service.getByPath(contPath); //Container that we want
      }
	  
      try {
          ContainerPath containerPath = WTContainerHelper.getContainerPath(m);
          System.out.println("Using container with path= '" + ((containerPath == null ) ? "" : containerPath.getExternalForm()) + "'");
      }	catch (Exception e) { 
    	  System.out.println("Using container " + (m) );
		  System.out.println("Error getting container path for target container:");
		  e.printStackTrace();
      }
   
     Importer importer = IxbHelper.newImporter(ourimporthandler, m, IxbHelper.STANDARD_DTD, streamer_key, null, null, null, new Boolean(validate), new Boolean(true));
      
      // pass the command line arguments to the importer
    importer.generalContext.put(COMMAND_LINE, inputs);
    if (VERBOSE)
          LoadServerHelper.printMessage("StandardLoadService: command line in importer=" + importer.generalContext.get(COMMAND_LINE));
          
      ourimporthandler.userLogLevel = 10;

      importer.doImport(xd); //DO IXB STUFF HERE
      importer.finalizeImport();
      

    } catch (FileNotFoundException e) {
      Object[] params = new Object[] {dataFileName};
      throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "cannot_find_file", params));
    } finally {
      setBypassRecent(false); 
    }

  }
  
    /**
     * Loads every data file listed in a load file set through importData.
     * @param propertiesFileName File name of the properties file
     * @param locale locale code
     */
    public void doLoadFileSet(String propertiesFileName, String locale) throws WTException {
    	try {

    		// One inputs table is shared by all files, so CONT_PATH must be set or removed for
    		// each file to avoid inheriting the previous file's container.
    		Hashtable inputs = new Hashtable();
    		BasicLoader loader = new BasicLoader();
    		loader.setLocale(locale);
    		ArrayList lfsProps = loader.loadXMLProperties(propertiesFileName);
    		if (logger.isTraceEnabled()) logger.trace("loadFileSet: " + propertiesFileName);
    		// iterate through load files in the load file set
    		Iterator fsiterator = lfsProps.iterator();
    		while (fsiterator.hasNext()) {
    			Vector datavector = (Vector)fsiterator.next();
    			Enumeration ef = datavector.elements();
    			// Each entry holds six values in a fixed order: data file, map file, class name,
    			// delimiter, container path, user name.
    			final String dataFileName = Installer.validateDataFilename((String)ef.nextElement());
    			final String mapFileName = (String)ef.nextElement();
    			final String className = (String)ef.nextElement();
    			final String delimiter = (String)ef.nextElement();
    			String lf_contPath = (String)ef.nextElement(); //container path
    			String lf_userName = (String)ef.nextElement();

    			if (lf_contPath != null) 
    				inputs.put("CONT_PATH", lf_contPath);
    			else
    				inputs.remove("CONT_PATH");

    			// Files without a user are loaded as the standard admin user.
    			if (lf_userName == null) 
    				lf_userName = BasicLoader.USER_ADMIN_NAME;
    			if (logger.isTraceEnabled()) logger.trace("load: " + dataFileName);
    			// Map file, class name and delimiter are read but not passed; the data goes
    			// through the IXB import path.
    			this.importData(dataFileName, null, null, lf_userName, inputs, null);
    		}
    	} catch (Exception e) {
    		throw new WTException(e);
    	}
    }

    /**
     * Builds name/value pairs from the element's children, with null values stored as empty
     * strings.
     */
    public static Hashtable populateInputs(IxbElement ixbelement)	throws WTException {

		Hashtable inputs = new Hashtable();

	    System.out.println("Tag is " + ixbelement.getTag());
        Enumeration enum1 = ixbelement.getElements();
	  
        while ( enum1.hasMoreElements() ) {
          IxbElement elem1 = (IxbElement)enum1.nextElement();
          String key = elem1.getTag();
          String value = elem1.getValue();
          if ( value == null ) {
        	  value = "";
          }
          inputs.put(stripKey(key),value);
        }
	  
        return inputs;
    }
  
    private static String stripKey(String key) {
    	// Drops the first three characters of each tag; a tag shorter than three throws
    	// StringIndexOutOfBoundsException.
    	return key.substring(3);
    }
  
    private static void printLoadData(boolean status, Hashtable inputs, String className, String delimiter, String call, int lineNumber, Vector returnValue) {
    	Object[] params3 = new Object[] {delimiter, String.valueOf(lineNumber)};
        String prefix =  status ? WTMessage.getLocalizedMessage(RESOURCE, loadResource.SUCCESS, params3) : WTMessage.getLocalizedMessage(RESOURCE, loadResource.FAILURE, params3);
	  
        boolean appendInfo = false;
        // An empty result list, or any null or unrecognized entry, adds the class name; for failed
        // rows the input pairs are added as well.
        if ( returnValue == null || returnValue.size() == 0 ) {
          appendInfo = true;
        } else {
          for ( int i = 0; i < returnValue.size(); i++ ) {
        	Object obj = returnValue.elementAt(i);
        	if ( obj != null ) {
        	  if ( obj instanceof WTObject ) {
        	    LoadServerHelper.printMessage(prefix + "Type = " + ((WTObject) obj).getType() + ", Identity = " + ((WTObject) obj).getIdentity());
        	  } else if ( obj instanceof String ) {
        	    LoadServerHelper.printMessage(prefix + obj);
        	  } else {
        	    appendInfo = true;  //Unknown return value, add class info
        	  }
        	} else {
        	  appendInfo = true; //Null return value, add class info
        	}
          }
        }
   
        if ( appendInfo ) {
          String msg = "";
          if ( status ) {
        	msg = "  " + "Class = " + className;
          } else {
        	msg = "  " + "Class = " + className;
        	Enumeration keys = inputs.keys();
        	Enumeration values = inputs.elements();
            msg += " [";
            while (keys.hasMoreElements() && values.hasMoreElements()) {
              String key = (String)keys.nextElement();
              String value = (String)values.nextElement();
              msg += key + "="  + value + ", ";
            }
            msg += "]";
          }
          msg = prefix + msg;
          LoadServerHelper.printMessage(msg);
        }
    }
    
    /**
     * Prints stack trace if VERBOSE flag is set to true.
     */
    private static void printStackTrace(Throwable throwable) {
    	if (VERBOSE)
    		throwable.printStackTrace();
    }
  
    /**
     * Per-call cache kept in the method context for the length of one file load; removeCache
     * discards it in finally.
     */
    private void initiateCache() throws WTException {
		MethodContext methodcontext = MethodContext.getContext();
		methodcontext.put("LoadServiceCache", new Hashtable(15));
	}
  
    private void removeCache() throws WTException {
    	MethodContext methodcontext = MethodContext.getContext();

    	Hashtable cache = (Hashtable)methodcontext.remove("LoadServiceCache");
    }

    private void setBypassRecent(boolean value) {
      try {
        // The flag is only written when it changes, and errors are logged only in verbose mode so
        // the load is not blocked.
        if (RecentlyVisitedHelper.service.getBypassRecentList().booleanValue() != value)
          RecentlyVisitedHelper.service.setBypassRecentList(new Boolean(value));
      } catch (WTException e) {
    	if (VERBOSE)
    		e.printStackTrace();
      }
    }

    private void initializeUser(String userName) throws WTException {
            
      // A null or empty user name leaves the current principal unchanged.
      if ( userName != null && !userName.equals("") ) {
        try { 
          System.out.println(SERVICE_NAME + ": Initializing to user = " + userName);
          SessionMgr.setPrincipal(userName);
          System.out.println(SERVICE_NAME + ": User set to " + userName);
        }
        catch (Exception e) {
          e.printStackTrace();
          Object[] params = new Object[] {userName};
          throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "error_init_user", params));
        }
      }
    }
    
    private class ImportHandler extends ApplicationImportHandlerTemplate {

        IXBExpImpStatus importResult;
        String datafile;

        int userLogLevel = -1;
        ImportHandler(IXBExpImpStatus ourmessage, String datafile) throws WTException {
          try {
            this.importResult = ourmessage;
            this.datafile = datafile;
          } 
          catch (Exception e) {
            LogHelper.devExc(e, "ImportHandler");
          }
        }
      }

}
