/*
 * Renames users and their personal cabinets from a text file of quoted service-name and user-name
 * pairs. The client start method requires exactly one argument. It then calls the nested Server
 * class's renameUsersAndCabinets by name through the method server, passing the file path, and
 * prints the report that comes back. On the server, each line is parsed and its service is checked
 * against the known directory service names. The user is then searched for in that service, and
 * when exactly one match has a personal cabinet, the cabinet and then the user are renamed and
 * saved. Bad lines get an error entry in the report and are skipped.
 */
package wt.org;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;

import wt.auth.Authentication;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ChangeUserAndCabinetNames {
   
   public static void main(String args[]) {
      new ChangeUserAndCabinetNames().start(args);
   }

   public void start(String[] userNames) {
      // Any argument count other than one prints the help text and exits with status 0.
      if(userNames.length != 1) {
         printHelp();
         System.exit(0);
      }

      try {
         Class[] parameterTypes = {String[].class};
         Object[] arguments = {userNames};
         Authentication.getUserName();
         RemoteMethodServer rms = RemoteMethodServer.getDefault();
         // The call names the method and class as strings with a null target, so
         // renameUsersAndCabinets must stay static with a single String[] parameter; its
         // StringBuffer result is the report.
         StringBuffer outputText = (StringBuffer)rms.invoke("renameUsersAndCabinets", SERVER_CLASS, null, parameterTypes, arguments);
         System.out.println(outputText);
      } 
      catch( InvocationTargetException e ) {
         e.printStackTrace();
      } 
      catch( RemoteException e ) {
         e.printStackTrace();
      }
      // Reached after success and after a caught failure alike; both exit with status 0.
      System.exit(0);
   }

   private static void printHelp() {
      System.out.println("ChangeUserAndCabinetNames Help:");
      System.out.println("  This utility will change the name of users and cabinets based on a plain text input file.");
      System.out.println("  The text file should be the only parameter specified at the command line, ex:");
      System.out.println("    windchill wt.org.ChangeUserAndCabinetNames c:\\UserNames.txt");
      System.out.println("  The text file will fix the user specified. The username should be that of the user in the specified service (e.g. not the faulty user in the database).");
      System.out.println("  The format of the text file should be as follows:");
      System.out.println("    \"<service name>\" \"<user name>\"");
      System.out.println("  Multiple entries can be entered in the text file, ex:");
      System.out.println("    \"com.ptc.ptcnet.Ldap\" \"user1\"");
      System.out.println("    \"com.ptc.ptcnet.Ldap\" \"user two\"");
   }

   /** constant for server's name */
   private final static String SERVER_CLASS = ChangeUserAndCabinetNames.class.getName() + "$Server";

   /**
    * Implements RemoteAccess so that start can reach it through the method server; the file path
    * is opened where this method runs.
    */
   public static class Server implements RemoteAccess {
      
      /**
       * Builds a report that begins with a start line, gains entries for input lines and ends with
       * a finish line; a missing file returns only a not-found message. IO, veto and Windchill
       * exceptions stop processing and are printed, but the report so far is still returned with
       * the finish line.
       */
      public static StringBuffer renameUsersAndCabinets(String[] userNames) {
         StringBuffer outputText = new StringBuffer("ChangeUserAndCabinetNames Utility Started.");
         FileReader reader = null;
         try {
            try {
                reader = new FileReader(userNames[0]);
            }
            catch( FileNotFoundException e ) {
                // Returns before any renaming; the finally block still runs, with reader null.
                return new StringBuffer("File: \"" + userNames[0] + "\" not found, no users or cabinets were updated.");
            }
            BufferedReader br = new BufferedReader(reader);
            
            String currentLine = br.readLine();
            String[] serviceAndUser;
            while(currentLine != null) {
               // load in the service and username
               serviceAndUser = currentLine.split("\" \"");
               // Splitting on quote-space-quote turns "\"svc\" \"user two\"" into "\"svc" and
               // "user two\""; a line without that separator yields one element and is reported.
               if(serviceAndUser.length < 2 || serviceAndUser[0].length() == 0 || serviceAndUser[1].length() == 0) {
                  outputText.append("\r\n" + "  ** ERROR **: Could not read line: \"" + currentLine + "\"");
                  currentLine = br.readLine();
                  continue;
               }
               // get rid of beginning and ending in the extra quotes
               serviceAndUser[0] = serviceAndUser[0].substring(1);
               // For example, "\"svc" becomes "svc" and "user two\"" becomes "user two"; both
               // steps assume the outer quotes are present.
               serviceAndUser[1] = serviceAndUser[1].substring(0, serviceAndUser[1].length()-1);
               
               // Wrapped in a one-element array because newDirectoryContextProvider takes service
               // names as an array.
               String[] serviceFromFile = {serviceAndUser[0]};
               String userNameFromFile = serviceAndUser[1];
               
               // make sure the service is actually listed as a valid service 
               String[] services;
               DirectoryContextProvider dcp;
               boolean contextFound = false;
               
               services = OrganizationServicesHelper.manager.getDirectoryServiceNames();
               // Uses an exact, case-sensitive match against the configured service names and
               // stops at the first hit.
               for(int i=0;i<services.length;i++) {
                  if(services[i].equals(serviceFromFile[0])) {
                     contextFound = true;
                     break;
                  }
               }
               if(!contextFound) {
                  outputText.append("\r\n" + "  ** ERROR **: Could not find context: \"" + serviceFromFile[0] + "\"");
                  currentLine = br.readLine();
                  continue;
               }
               // Builds a directory context limited to the single service from the file, so the
               // search covers only that service.
               dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(serviceFromFile, (String[])null);

               // find the user in the service given from file
               Enumeration users = OrganizationServicesHelper.manager.findLikeUsers("name", 
                                                                                    userNameFromFile, 
                                                                                    dcp);
               // An empty search result is reported and the line is skipped.
               if(!users.hasMoreElements()) {
                  outputText.append("\r\n" + "  ** ERROR **: Could not find user: \"" + userNameFromFile + "\" in the directory context: " + serviceFromFile[0] + "\"");
                  currentLine = br.readLine();
                  continue;
               }
               WTUser user = null;
               int numUsersFound = 0;
               // Drains the enumeration to count the matches; user ends up holding the last one,
               // which is used only when the count is 1.
               while(users.hasMoreElements()) {
                  user = (WTUser)users.nextElement();
                  numUsersFound ++;
               }
               // make sure only one user was found to update
               if(numUsersFound > 1) {
                  outputText.append("\r\n" + "  ** ERROR **: More than one user found with name: \"" + userNameFromFile + "\" in the directory context: \"" + serviceFromFile[0] + "\"");
                  currentLine = br.readLine();
                  continue;
               }
               // find the user's personal cabinet
               Cabinet personalCabinet = FolderHelper.service.getPersonalCabinet(user); 
               // A user without a personal cabinet is skipped before anything is changed.
               if(personalCabinet == null) {
                  outputText.append("\r\n" + "  ** ERROR **: Could not find cabinet: \"" + userNameFromFile + "\" in the directory context: \"" + serviceFromFile[0] + "\"");
                  currentLine = br.readLine();
                  continue;
               }
               // update the cabinet
               Cabinet cabinet = FolderHelper.service.updateCabinet(personalCabinet, userNameFromFile, personalCabinet.getDomainRef());
               outputText.append(
                  "\r\n" +
                  "  Cabinet: The cabinet has been updated to " + "\"" + userNameFromFile + "\""
                  );
               // The cabinet is renamed and saved before the user; an exception from either save
               // ends processing of all remaining lines.
               PersistenceServerHelper.manager.update(cabinet,false);
               
               // update the user's name
               user.setName(userNameFromFile);
               PersistenceServerHelper.manager.update(user,false);
               outputText.append("\r\n" + "  User: The user has been updated to \"" + userNameFromFile + "\"");
               
               // get the next line
               currentLine = br.readLine();
            }
         } 
         catch( IOException e ) {
            // Any exception caught here ends the loop and leaves the later lines unprocessed; the
            // entries already written stay in the report.
            e.printStackTrace();
         } 
         catch( WTPropertyVetoException e ) {
            e.printStackTrace();
         } 
         catch( WTException e ) {
            e.printStackTrace();
         }
         finally {
            // Also runs after the not-found return, where reader is still null.
            if(reader != null) {
               try {
                  reader.close();
               }
               catch( IOException e ) {
                  e.printStackTrace();
               }
            }
         }
         // Appended after errors too, so the report always ends with this line except when the
         // file is missing.
         outputText.append("\r\n" + "ChangeUserAndCabinetNames Utility Finished.");
         return outputText;
      }
   }
}
