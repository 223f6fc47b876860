/*
 * Interactive console tool that finds SharedContainerMap rows whose target folder id matches
 * neither a SubFolder row nor a Cabinet row, and either lists them or removes them through the
 * data sharing service. main reads menu choices from standard input in a loop. Options 1 and 2
 * both build the same reference set with one raw SQL query over a class-wide JDBC connection, then
 * print the set or pass it to removeShares. Each handler prints its own errors and redraws the
 * menu, so a failed run returns to the prompt.
 */
package wt.inf.sharing.utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.DataServicesRegistry;
import wt.pom.PersistenceException;
import wt.pom.UnsupportedPDSException;
import wt.session.SessionHelper;
import wt.util.WTException;

public class DataSharingUtility {
	/**
	 * Standard input is wrapped once for the whole run, and the reader decodes it with the
	 * platform default charset.
	 */
	private static final DataInputStream input             = new DataInputStream(System.in);
	private static final BufferedReader  reader            = new BufferedReader(new InputStreamReader(input, Charset.defaultCharset()));
	private static boolean               quit              = false;
	
    /**
     * The database connection
     */

    static final Connection      conn              = getConnection();

    /**
     * The logger name (class name)
     */
    private static final String          CLASSNAME         = DataSharingUtility.class.getName();

    /**
     * The logger.
     */
	private static final Logger          logger            = LogR.getLogger(CLASSNAME);

    /**
     * Entry point of this utility.
     */
    public static void main(String[] args) {
        try {
            // The session principal is fetched before the menu is shown. If this throws, the outer
            // catch logs it and the program exits without showing the menu.
            SessionHelper.getPrincipal();
            displayMenu();
            while(!quit){
                try{
                    String input = reader.readLine();
                    // End of input leaves the loop, so a closed stdin ends the tool.
                    if(input == null) {
                        break;
                    }
                    // Input that is not a whole number, such as "a" or " 1", throws
                    // NumberFormatException. The inner catch turns that into a redrawn menu
                    // instead of ending the loop.
                    int choice = Integer.parseInt(input);
                    switch(choice) {
                    case 1: {
                        reportBadTargetContextShares();
                        break;
                    }
                    case 2: {
                        cleanupBadTargetContextShares();
                        break;
                    }
                    case 3: {
                        // System.exit does not return, so this case never falls through to the
                        // default branch.
                        System.exit(0);
                    }
                    default: {
                        System.out.println("\nInvalid option.\n");
                        displayMenu();
                    }
                    }
                }catch(Exception e){
                	if(logger.isDebugEnabled()) {
                		logger.debug("Invalid option.", e);
                	}
                    displayMenu();
                }
            }
        }catch(Exception e){
        	if(logger.isDebugEnabled()) {
        		logger.debug(e.getLocalizedMessage(), e);
        	}
        }finally {
           // Every path out of main ends the JVM with status 0, including end of input and errors.
           System.exit(0);
        }
    }
    
    private static void displayMenu(){
        System.out.println("Please choose one of the following options:");
        System.out.println();
        System.out.println("\t[ 1] Report Shares With Non-Existent Target Context");
        System.out.println("\t[ 2] Clean Shares With Non-Existent Target Context");
        System.out.println("\t[ 3] Quit This Application");
        System.out.println();
        System.out.print("> ");
    }
    
    private static void reportBadTargetContextShares() {
    	try {
    		System.out.println();
    		System.out.println("--------------------------------------------------------------------------------");
    		WTCollection sharedContainerMaps = getSharedContainerMapsMissingTargetContext();
    		
    		System.out.println("\nFound "+sharedContainerMaps.size()+" SharedContainerMap object(s) with non-existent target location:\n");
    		int count = 1;
    		// Numbering starts at 1. Each printed line shows the numeric object id and the
    		// object's string form.
    		for(Iterator iter = sharedContainerMaps.persistableIterator(); iter.hasNext() ; ) {
    			SharedContainerMap sharedContainerMap = (SharedContainerMap)iter.next();
    			System.out.println("\t["+count+"] wt.inf.sharing.SharedContainerMap:"+ sharedContainerMap.getPersistInfo().getObjectIdentifier().getId()+" - "+sharedContainerMap);
    			
    			count++;
    		}
    		System.out.println();
    		System.out.println("--------------------------------------------------------------------------------");
    		System.out.println();
		} catch (Exception e) {
			System.out.println("\nReport failed: "+e.getLocalizedMessage()+"\n");
			if(logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
		}
        displayMenu();
    }
    
    private static void cleanupBadTargetContextShares() {
    	try {
			System.out.println();
    		System.out.println("--------------------------------------------------------------------------------");
    		System.out.println("Removing SharedContainerMap object(s) with non-existent target location.");
    		WTCollection sharedContainerMaps = getSharedContainerMapsMissingTargetContext();
    		// An empty collection is still passed on. The count printed below is the number of
    		// rows found, not a value returned by removeShares. If removal throws, that line is
    		// skipped and the error is printed.
    		DataSharingHelper.service.removeShares(sharedContainerMaps);
    		System.out.println("Removed "+sharedContainerMaps.size()+" SharedContainerMap object(s).");
    		System.out.println("--------------------------------------------------------------------------------");
    		System.out.println();
		} catch (Exception e) {
			System.out.println("\nCleanup failed: "+e.getLocalizedMessage()+"\n");
			if(logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
		}
        displayMenu();
    }
    
    private static WTCollection getSharedContainerMapsMissingTargetContext() throws PersistenceException, SQLException, UnsupportedPDSException, WTException {
    	// A new Statement is created on the shared connection for each call and closed in finally.
    	// The connection itself is never closed here.
    	Statement stmt = conn.createStatement();
    	WTSet directories = new WTHashSet();
    	try {	
	    	// Column and table names come from persisted-class metadata, so the query uses the
	    	// schema's actual names for the target-folder id and for the SubFolder and Cabinet
	    	// tables.
	    	String ridColumnName = DatabaseInfoUtilities.getPersistableColumnName(SharedContainerMap.class, "targetFolderRef.key.id");
	    	String subfolderTableName = DatabaseInfoUtilities.getBaseTableName(SubFolder.class);
	    	String cabinetTableName = DatabaseInfoUtilities.getBaseTableName(Cabinet.class);

	    	// A row is selected only when its target-folder id is set, is not zero, and matches no
	    	// IDA2A2 in either the SubFolder or the Cabinet table. For example, a target id of 500
	    	// is selected when no SubFolder or Cabinet row has IDA2A2 500, while a NULL or 0 id is
	    	// skipped.
	    	ResultSet rs = stmt.executeQuery("SELECT IDA2A2 FROM SHAREDCONTAINERMAP WHERE ((("+ridColumnName+" IS NOT NULL) AND ("+ridColumnName+"<> 0)) AND "+ridColumnName+" NOT IN (SELECT IDA2A2 FROM "+subfolderTableName+") AND "+ridColumnName+" NOT IN (SELECT IDA2A2 FROM "+cabinetTableName+"))");
	    	
	    	while(rs.next()) {
	    		// Each id is wrapped as a reference to SharedContainerMap, and the set drops any
	    		// repeated reference.
	    		directories.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(SharedContainerMap.class, rs.getLong("IDA2A2"))));
	    	}
    	}finally {
    		stmt.close();
    	}
    	
    	return directories;
    }
		
	private static Connection getConnection() {
		try {
			// This runs during class initialization because conn is a static final field. Any
			// failure is rethrown as ExceptionInInitializerError, so the class cannot load and
			// main never starts.
			return DataServicesRegistry.getDefault().getPdsFor("DEFAULT").getDataSource().getConnection();
		} catch (Throwable e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
