package wt.load.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTProperties;
import wt.util.WrappedTimestamp;

/**
 * The UpdateEditDTDUtility utility can be used by Windchill Developers and Installers to 
 * update the IXB global DTD automatically with the changes in the fragment DTDs, 
 * which contain new/modified/deprecated tags resulting from new development in the 
 * IXB DTDs. In the same way, the Windchill Installers can create the user global DTD, 
 * with the latest fix and update the same, whenever there is a new deployment. 
 * The USER and the INSTALL modes of this utility can also be used by the Windchill 
 * users to update the global DTDs against any fix update performed. Before updating 
 * the global DTD however, it would be backed up and used to restore it in case 
 * of failure.
 */

public class UpdateEditDTDUtility
{
    private static final String USER_MODE = "User";
    private static final String DEV_MODE = "Dev";
    private static final String INSTALL_MODE = "Install";
    
    private static final String GLOBAL_DTD_NAME_KEY = "wt.load.util.updateEditDTDUtility.dtd.name";
    private static final String GLOBAL_DTD_LOCATION_KEY = "wt.load.util.updateEditDTDUtility.dtd.location";
    /**
     * Only main sets this; the static API methods always run with the value left from any earlier
     * main call.
     */
    private static boolean VERBOSE = false;
    
    public UpdateEditDTDUtility(){}
    
    /**
     * This API runs the UpdateDTDUtility in USER mode. This will backup the existing 
     * global DTD and write the new DTD contents into the global DTD. In the 
     * event of any error in updating the global DTD contents, the global DTD will 
     * be restored from the backup. In this mode the backup is kept after
     * updating the global DTD successfully with the contents of the new DTDs. 
     * 
     * @throws IOException
     */
    public static void doUserMode() throws IOException
    {
        // Null arguments let USER mode take its name and location from properties or defaults.
        prepareUpdateGlobalDTD(USER_MODE, null, null, null);
    }
   
    
    /**
     * This API executes the UpdateDTDUtility in DEV mode. This will backup the 
     * existing global DTD and write the new DTD contents into the global DTD. In 
     * the event of any error in updating the global DTD contents, the global DTD 
     * will be restored from the backup. The backup is deleted, only after 
     * updating the global DTD successfully with the contents of the 
     * new DTDs.  
     * 
     * @throws IOException
     */
    public static void doDevMode() throws IOException
    {
        prepareUpdateGlobalDTD(DEV_MODE, null, null, null);
    }
    
    
    /**
     * The main method used to update the global DTD with contents of a collection
     * of other DTDs. 
     * 
     * @param args - Arguments should be passed in the order as below: 
     * 
     *      mode - Allowable values are USER | DEV | INSTALL. 
     *      
     *      wtHome - The windchill home installation path. Defaults to the
     *              wt.home property.
     *      
     *      globalDTDName - The name of the global DTD that needs to be updated. 
     *      
     *      globalDTDLocation - The directory location where the global DTD will
     *      be residing or created, if non-existent. 
     *                       
     *      verbose - Executes the utility in debug mode
     *      
     *      If no arguments are provided, the <current_release>.dtd will be 
     *      updated at location $(wt.home)/loadXMLFIles
     *      
     *      All arguments are optional, however, the order of the arguments 
     *      should be preserved, if provided. 
     *              
     */
    public static void main(String[] args)
    {
        String mode = USER_MODE;
        String wtHome = null;
        String globalDTDName = null;
        String globalDTDLocation = null;
        
        try
        {
            if( args.length > 0 )
            {
                // checks if a mode has been provided, defaults to USER mode.
                if( args[0] != null && !"".equals(args[0]) )
                    mode = args[0];
                
                //checks for the windchill home path input
                if( args.length > 1 && args[1] != null && !"".equals(args[1]) )
                    wtHome = args[1];
                
                // checks if the global DTD name has been provided
                if( args.length > 2 && args[2] != null && !"".equals(args[2]) )
                    globalDTDName = args[2];
                
                // checks if the global DTD location has been provided
                if( args.length > 3 && args[3] != null && !"".equals(args[3]) )
                    globalDTDLocation = args[3];
            
                // checks if the utility needs to run in verbose mode
                if( args.length > 4 && args[4] != null && !"".equals(args[4]) )
                    if( "verbose".equalsIgnoreCase(args[4]) )
                        VERBOSE = true;
            }        
                
            prepareUpdateGlobalDTD(mode, wtHome, globalDTDName, globalDTDLocation);
        }
        catch(IOException ioe)
        {
            // Failures are printed and not rethrown, so the process does not signal an error to
            // its caller.
            if( ioe.getMessage() != null )
                System.out.println(ioe.getMessage());
            else
            {
                System.out.println("Unexpected IO Exception");
                ioe.printStackTrace();
            }
        }
    }  
    
    private static void prepareUpdateGlobalDTD( String mode, String wtHome, 
                                                String dtdName, String dtdLocation)
                                                              throws IOException
    {
        WTProperties wtProperties = null;
        String globalDTDDir = null;
        boolean backupGlobalDTD = false;
        boolean createDTDDir = false;
        
        if( !isModeValid(mode) )
        {
            // An invalid mode prints the usage text and returns without an exception.
            printUsage();
            return;
        }
        
        // reads the property file if the windchill home has not been passed.
        if( wtHome == null )
        {
            // Without a passed home, wt.home from the local properties is used.
            wtProperties = WTProperties.getLocalProperties();
            wtHome = wtProperties.getProperty("wt.home");
        }
       
        if(mode.equalsIgnoreCase(DEV_MODE))
        {
            if( dtdName == null )
                dtdName = IxbHelper.STANDARD_DTD;
            // DEV mode always overwrites any passed location with wtHome/src/loadXMLFiles, so only
            // the DTD name can be chosen in this mode.
            dtdLocation = wtHome+File.separator+"src"+File.separator+"loadXMLFiles";
            backupGlobalDTD = false;
            createDTDDir = false; 
        }
        else if(mode.equalsIgnoreCase(INSTALL_MODE))
        {   
            if( dtdName == null )
                dtdName = IxbHelper.STANDARD_DTD;
            // INSTALL mode likewise ignores a passed location and always writes to
            // wtHome/loadXMLFiles.
            dtdLocation = wtHome+File.separator+"loadXMLFiles";
            backupGlobalDTD = false;
            createDTDDir = false; 
        }
        else if(mode.equalsIgnoreCase(USER_MODE))
        {
            // Properties are read only when something is still missing; a property left unset
            // falls back to the standard DTD name or wtHome/loadXMLFiles.
            if( dtdName == null || dtdLocation == null )
            {
                if (wtProperties == null)
                    wtProperties = WTProperties.getLocalProperties();
                // check if name of the DTD wanting to update has been passed
                if( dtdName == null )
                    dtdName = wtProperties.getProperty(GLOBAL_DTD_NAME_KEY, IxbHelper.STANDARD_DTD);
                        
                // check if location of the DTD wanting to update has been passed
                if( dtdLocation == null )
                    dtdLocation = wtProperties.getProperty(GLOBAL_DTD_LOCATION_KEY, wtHome+File.separator+"loadXMLFiles");
            }
            // Only USER mode keeps the backup after success and may create a missing target
            // directory.
            backupGlobalDTD = true;
            createDTDDir = true;
        }
        
        // Despite its name, this is the source directory holding the fragment DTDs,
        // codebase/registry/ixb/dtds/<dtdName>, and not the directory of the DTD being written.
        globalDTDDir = getCodebaseDir(wtHome) +
                                      File.separator+"registry"+
                                      File.separator+"ixb"+
                                      File.separator+"dtds"+
                                      File.separator+dtdName;
        
        updateGlobalDTD(mode, 
                        globalDTDDir, dtdName, 
                        dtdLocation, backupGlobalDTD, createDTDDir);
    } 
    
    private static File getCodebaseDir(String wtHome)
    {
        // A codebase.war directory takes precedence over codebase when both exist.
        File codebaseDir = new File(wtHome, "codebase.war");
        if (codebaseDir.isDirectory())
            return codebaseDir;
        else
            return new File(wtHome, "codebase");
    }
    
    private static void updateGlobalDTD(String mode, String globalDTDDir, 
                                        String globalDTDName, String globalDTDLoc, 
                                        boolean backUpGlobalDTD, boolean defaultLocation) throws IOException
    {
        
        File backupFile = null;
        int count = 0;
        String[] fileList = null;
        BufferedReader reader = null;
        PrintWriter writer = null;
        String singleLine = "";
        
        System.out.println("****************************************************************\n");
        System.out.println("                     "+mode.toUpperCase()+" MODE                                   \n");
        System.out.println("****************************************************************\n");
        
        if( VERBOSE )
        {
            System.out.println("The following were the inputs provided by you or system defaults: \n");
            System.out.println("Name of the Global DTD: " + globalDTDName+"\n");
            System.out.println("Location for the Global DTD Update: " + globalDTDLoc+"\n");
            System.out.println("Location of up-to-date DTDs (content to update global DTD with) : " + globalDTDDir+"\n");
        }
        
        // The target directory must already exist except in USER mode, where it is created.
        File locationDir = new File(globalDTDLoc);
        if( !locationDir.exists() )
        {
            if( defaultLocation )
                locationDir.mkdirs();
            else
                throw new IOException("Directory "+globalDTDLoc+" does not exist!");
        }
        try
        {
            // if the globalDTD exists, back it up and recreate it empty
            File globalDTD = new File(globalDTDLoc, globalDTDName);
            if( globalDTD.exists() )
            {
                // This check runs before any backup, so a read-only DTD is left untouched.
                if( !globalDTD.canWrite() )
                    throw new IOException("File "+globalDTDLoc+File.separator+globalDTDName+" is ReadOnly! Action is not performed");
                
                backupFile = duplicateFile(globalDTD, globalDTDName, globalDTDLoc);
            
                // delete the existing globalDTD
                globalDTD.delete();
                // The old content is already in the backup; the file is emptied so the fragments
                // replace it instead of being appended.
                globalDTD.createNewFile();
            }
            // get the list of files to be amalgamated into the global DTD 
            fileList = getFileList(new File(globalDTDDir));
            // Opening the writer creates the target when it did not exist, so a failure after this
            // point can leave an empty DTD with no backup to restore.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(globalDTD)));
            
            if( fileList != null )
            {
                // Fragments are joined line by line in the order File.list returns them, and line
                // ends become the platform separator.
                for( int i = 0, length = fileList.length; i < length; i++ )
                {
                    reader = new BufferedReader(new FileReader(new File(globalDTDDir, fileList[i])));
                    while((singleLine = reader.readLine())!=null)
                    {
                        writer.println(singleLine);
                    }
                    reader.close();
                }
                writer.close();
                //delete backup file after successfully updating the global DTD
                if( backupFile != null && !backUpGlobalDTD )
                    backupFile.delete();
            }
            else  // if no files are provided to update the global DTD with, throw exception
                throw new IOException("Incorrect global DTD name or location");
            
            System.out.println("\nUPDATED THE GLOBAL DTD " + globalDTDName + " AT LOCATION: " + globalDTDLoc);
        }
        catch(IOException ioe)
        {
            if( writer != null )
                writer.close();
            // Restoring is only possible when a previous DTD existed and was copied first.
            if( backupFile != null )
                failSaveGlobalDTD( backupFile, globalDTDName, globalDTDLoc);
            
            String tempString = ioe.getMessage();
            if( tempString == null )
                tempString = "";
            
            // The cause is wrapped with its message appended, so main can print a single line.
            throw new IOException("There has been a problem in updating the global DTD "+
                                   globalDTDName + "..." + tempString);
        }
	}
    
    private static File duplicateFile(File fileBeingDeleted, String globalDTDName, String globalDTDLoc) throws IOException
    {
        WrappedTimestamp timeName = new WrappedTimestamp();
        timeName.setTime(System.currentTimeMillis());
        
        int periodIndex = 0;
        
        // Spaces and colons in the timestamp become periods so the backup name holds no characters
        // some file systems reject.
        String backUpFileName = timeName.toString();
        backUpFileName  = backUpFileName.replace(' ','.').replace(':','.');
        backUpFileName = globalDTDName + '-' + backUpFileName;
       
        // cuts the name off at the last ".0"
        periodIndex = backUpFileName.lastIndexOf(".0");
       
        if( periodIndex >= 0 )
        {
            backUpFileName = backUpFileName.substring(0, periodIndex);
        }
       
        File backupFile = new File(globalDTDLoc, backUpFileName);
        // Backups made with the same resulting name overwrite each other.
        backupFile.createNewFile();
        BufferedReader reader = new BufferedReader(new FileReader(fileBeingDeleted));
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(backupFile)));
        
        String line="";
        while((line = reader.readLine())!=null)
        {
            writer.println(line);
        }
        writer.close();
        reader.close();
        
        return backupFile;
    }
    
    private static String[] getFileList(File directory) throws IOException
    {
        return directory.list(new FilenameFilter()
        {
            // Matching is case-sensitive: only names ending in ".dtd" are taken, and any name
            // starting with "main" is skipped.
            public boolean accept(File dir, String name)
            {
                //ignores files starting with "main" and accepts other .dtd files
                if (name.startsWith("main"))
                    return false;
                 
                if ( name.endsWith(".dtd"))
                    return true;
                
                return false;
            }
        });
    }
    
    private static boolean isModeValid(String UserModeInput)
    {
        // Modes match case-insensitively, so "dev" and "DEV" both select DEV mode.
        if( !(USER_MODE.equalsIgnoreCase(UserModeInput)
              || DEV_MODE.equalsIgnoreCase(UserModeInput)
              || INSTALL_MODE.equalsIgnoreCase(UserModeInput) ))
            return false;
    
        return true;
    }
    
    private static void failSaveGlobalDTD(File backupFile, String globalDTDName, String globalDTDLoc)
    {
        File globalDTD = new File(globalDTDLoc, globalDTDName);
        globalDTD.delete();
        if( !backupFile.renameTo(globalDTD) )
            System.out.println("Could not restore the global DTD " + globalDTDName + " from the backup " + backupFile.getPath());
    }
    
    private static void printUsage()
    {
        System.out.println("Usage: java wt.load.util.UpdateEditDTDUtility <mode> <wtHome> <globalDTDName> <globalDTDLocation> <verbose> \n");
        System.out.println("Arguments: ");
        System.out.println("mode - Allowable values are USER | DEV | INSTALL \n");
        System.out.println("wtHome - The windchill home installation path \n");
        System.out.println("globalDTDName - The name of the global DTD that needs to be updated \n");
        System.out.println("globalDTDLocation - The directory location where the global DTD will be residing or created, if non-existent. This is valid only for the USER mode. For INSTALL and DEV mode, default values will be used. \n");
        System.out.println("verbose - Executes the utility in debug mode \n");
        System.out.println("If no arguments are provided, the <current_release>.dtd will be updated at location $(wt.home)/loadXMLFiles \n");
        System.out.println("All arguments are optional, however, the order of the arguments should be preserved, if provided.  \n");
    }
}
