/*
 * Reads a delimited text file of replica commands and creates or changes replica vaults, folders,
 * hosts, mounts and replication rules through the persistence and file-vault service helpers. It
 * also accepts dash-prefixed options that list containers, domains or replication rules, or delete
 * rules. main picks the separator and input file, initFile opens a UTF-8 reader kept in the static
 * cmdReader, and the getNextCMD/processCMD loop drains it line by line, sending each line to a
 * handler chosen by its first token. Handlers find existing objects through query helpers that
 * match a name either as given or lowercased. Handlers catch their checked exceptions and print a
 * message, so a failing line does not end the run. Only rule creation goes through the method
 * server when the code runs client-side.
 */
package wt.dataops.replication;

import com.ptc.windchill.enterprise.dataops.server.DataopsUtil;
import com.ptc.windchill.enterprise.replication.server.ReplicationHelper;
import com.ptc.windchill.enterprise.replication.server.ReplicationRuleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CollectionCriteriaMaster;
import wt.dataops.objectcol.CollectionHelper;
import wt.dataops.objectcol.ContextValueObject;
import wt.dataops.objectcol.CriteriaSupportDataLink;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.InputValue;
import wt.dataops.objectcol.StringValueObject;
import wt.dataops.objectcol.TypeValueObject;
import wt.dataops.objectcol.UsageInfo;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTHashSet;
import wt.fv.FvClusterHelper;
import wt.fv.FvClusterServerHelper;
import wt.fv.FvHelper;
import wt.fv.FvHost;
import wt.fv.FvMount;
import wt.fv.RootFolder;
import wt.fv.Vault;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Process Replica creation requests from input CSV file.
 * 
*/

public class ReplicaLoader implements RemoteAccess {
   /**
    * Shared reader over the command file. initFile sets it and getNextCMD reads from it. It stays
    * null until initFile succeeds, so getNextCMD may only run after initFile has returned true.
    */
   private static BufferedReader cmdReader = null;

   /**
    * True when this code runs inside the method server. serverRequestor_createReplicationRule uses
    * it to choose between a direct call and a remote invoke of the rule logic.
    */
   static final boolean SERVER = RemoteMethodServer.ServerFlag;
   /**
    * Passed to RemoteMethodServer.invoke so that the server finds serverSide_createReplicationRule
    * on this class.
    */
   private static final String CLASSNAME = ReplicaLoader.class.getName();

   /**
    * Field delimiter for command lines. main replaces it from wt.fv.FvLoaderSeperator before any
    * line is read, and falls back to a comma when the property is absent.
    */
   private static String FVLOADER_SEPERATOR = ",";

   /**
    * Entry point. With no argument it loads the default file. One argument is either a file path
    * or a dash option. With more than one argument the first must be a dash option, or only the
    * usage text is printed.
    */
   public static void main(String[] argv) {
      String csvFile = null;

      try {
         // read the seperator from the wt.properties, default to previous value.
         WTProperties wtproperties = WTProperties.getLocalProperties();
         // Read first so that every later split of a command line uses the configured delimiter.
         FVLOADER_SEPERATOR = wtproperties.getProperty("wt.fv.FvLoaderSeperator", ",");
         System.out.println("Data seperator to be used is '" + FVLOADER_SEPERATOR + "'");

         if (argv.length == 0) {
            // The default file location needs wt.home even when wt.loadFiles is set, because
            // wt.home is checked before wt.loadFiles is read.
            String wthome = wtproperties.getProperty("wt.home", null);
            if (wthome == null) { // could not find wthome
               print("Error in initialization from properties [no wt.home property found]");
               return;
            }
            // Example: with wt.home=/opt/wt and no wt.loadFiles, the file read is
            // /opt/wt/loadFiles/fvloader.csv.
            String fvloaderDir = wtproperties.getProperty("wt.loadFiles", wthome + File.separator + "loadFiles");
            csvFile =  fvloaderDir + File.separator +  "fvloader.csv";
         } else if (argv.length == 1) {
            // A single argument that starts with a dash is an administrative option, not a file.
            // On success the JVM exits with status 0 and no command file is read. If the option
            // throws, the message and usage text are printed instead.
            if (argv[0].startsWith("-")) {
               try {
                  processCommandLineSpecialArgs(argv);
               } catch (Exception e) {
                  print(e.getLocalizedMessage());
                  usage();
                  return;
               }
               // Options that only print usage, such as an unknown option, still return normally
               // from processCommandLineSpecialArgs and so also end with status 0.
               System.exit(0);
            } else {
               csvFile = argv[0];
            }
         }
         
         // A single argument never enters this block. With two or more arguments only a dash
         // option is accepted. A plain path followed by more words is rejected with the usage
         // text.
         if (argv.length > 1) {
            if (argv[0].startsWith("-")) {
               try {
                  processCommandLineSpecialArgs(argv);
               } catch (Exception e) {
                  print(e.getLocalizedMessage());
                  usage();
                  return;
               }
               System.exit(0);
               return;
            } else {
               usage();
               return;
            }
         }

         // csvFile is never null here: it is either the derived default path or the single
         // non-option argument.
         if (!initFile(csvFile)) {
            usage();
            return;
         }

         // The loop ends when getNextCMD returns null, which happens at end of file and also after
         // a read error.
         for (String cmd=getNextCMD(); cmd!=null; cmd=getNextCMD()) {
            processCMD(cmd);
         }

         print("ReplicaLoader is finished.");

         // The normal finish exits with status 0.
         System.exit(0);

      } catch (Throwable ex) {
         // Any Throwable that escapes a handler, such as a runtime exception, lands here, stops
         // the loop and prints this same message with a stack trace.
         print("Error in initialization from properties");
         ex.printStackTrace();
         usage();
         return;
      }
   }

   /**
    * Opens the file with UTF-8 decoding and stores the reader in cmdReader. It returns false when
    * the file cannot be opened, and main then shows the usage text.
    */
   private static boolean initFile(String csvFile) {
      boolean success = true;

      try {
         FileInputStream fis = new FileInputStream(csvFile);
         cmdReader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
      } catch (UnsupportedEncodingException e1) {
         print("Could not locate file ["+csvFile+"]");
         success = false;
      } catch (FileNotFoundException e1) {
         print("Could not locate file ["+csvFile+"]");
         success = false;
      }

      return success;
   }

   // ignore comments (denoted by a #).
   private static String getNextCMD() {
      // The seed value "#" forces at least one read. The loop then skips every line that, after
      // trimming, is empty or starts with '#'. It returns the trimmed line, or null at end of
      // input or after an IOException.
      String curline = "#";
      while (curline != null  &&  (curline.startsWith("#") || (curline.equals("")))) {
         try {
            curline = cmdReader.readLine();
            if (curline != null) {
               curline = curline.trim();
            }
         } catch (IOException e) {
            print("Encountered error while reading from the file!!!");
            curline = null;
         }
      }
      return curline;
   }

    /* command syntax
     *    RV,<vault name> , <site name>, "autoFolderCreate", "defaultTargetForSystem"
     *    RF,<folder_name>,<vault_name>
     *    RH,<host_name>,<site_name>
     *    RM,<folder_name>,<host_name>,<mount_path>
     *    RR,<vault_name>,<class_name>,<domain_name>,lifecycle_state_name
     *
     *    RFE,<folder_name>
     *    RVE,<vault name>
     *
     *    LRV,<vault name>
     *    LRMV,<vault name>,<destination site name>,<master host>,<replica host>
    */
   @SuppressWarnings("unchecked")
private static void processCMD(String cmd) {
      // StringTokenizer treats each character of the separator string as a delimiter and merges
      // runs of delimiters. So empty fields vanish: "RV,v1,,true" yields only v1 and true after
      // the command, and true is then read as the site name.
      StringTokenizer stok = new StringTokenizer(cmd, new String(FVLOADER_SEPERATOR));

      if (stok.hasMoreTokens()) {
         // The command token is compared case-sensitively, so a line starting with "rv" is
         // reported as unknown.
         String token = stok.nextToken();
         if (token.equals("RV")) {
            createReplicaVault(cmd, stok);
         } else if (token.equals("RF")) {
            createReplicaFolder(cmd, stok);
         } else if (token.equals("RH")) {
            createReplicaHost(cmd, stok);
         } else if (token.equals("RR")) {
            try{
               // RR needs exactly four fields after the command. They are packed in the fixed
               // order vault, class, domain, state, because createReplicationRule reads them back
               // by index.
               if (stok.countTokens()==4) {
                  ArrayList replRuleArgs = new ArrayList();
                  String vaultName = stok.nextToken();
                  String className = stok.nextToken();
                  String domainName = stok.nextToken();
                  String lifeCycleState = stok.nextToken();

                  replRuleArgs.add(vaultName);
                  replRuleArgs.add(className);
                  replRuleArgs.add(domainName);
                  replRuleArgs.add(lifeCycleState);
                  
                  serverRequestor_createReplicationRule(cmd, replRuleArgs);
               } else {
                  print(" Invalid command format ["+cmd+"]. Correct is [RR,vaultName,fullClassName,domainName,lifeCycleStateName");
               }
            } catch(Exception e) {
               print("Exception while creating replication rule.");
               print(e.getMessage());
            }
         } else if (token.equals("RFE")) {
            enableReplicaFolder(cmd, stok);
         } else if (token.equals("RVE")) {
            enableReplicaVault(cmd, stok);
         } else if (token.equals("RM")) {
            createReplicaMount(cmd, stok);
         } else if (token.equals("RemoveReplicaR")) {
            // recognized but ignored
         } else if (token.equals("LRV")) {
            createReplicaVaultOnMasterSite(cmd, stok);
         } else if (token.equals("LRMV")) {
            moveReplicaVaultToReplicaSite(cmd, stok);
         } else {
            print("Unknown command: ["+cmd+"]");
         }
      } else { // if empty string
         // A line made only of separator characters, such as ",,,", passes getNextCMD's filter but
         // yields no tokens, so it ends up here.
         print("Unknown command: ["+cmd+"]");
      }
   }

   // RH,<hostName>,<siteName>
   private static void createReplicaHost(String cmd, StringTokenizer stok) {
      // RH needs exactly host name and site name. The host name is trimmed and lowercased with the
      // context locale before it is stored. The site name is passed as given, since getSiteByName
      // tries both its exact and lowercase forms.
      if (stok.countTokens() == 2) {
         String hostName = stok.nextToken();
         String siteName = stok.nextToken();
         String host_name = hostName.trim().toLowerCase(WTContext.getContext().getLocale());

         try {
            FvHost host = FvHost.newFvHost();
            host.setHostName(host_name);

            // The site lookup comes before save, so a missing site leaves nothing persisted. The
            // unsaved host object is simply dropped.
            Site site = getSiteByName(siteName);
            if (site == null) {
               print("ERROR!!!: Could not create FvHost with name ["+host_name+"] for site ["+siteName+"]");
               return;
            }
            // The host is placed in the administrative domain of its site and linked to that site
            // before it is saved.
            host.setDomainRef(site.getDomainRef());
            host.setSite(site);
            PersistenceHelper.manager.save(host);

            print("Host ["+host_name+"] created for site ["+siteName+"]");
         } catch (WTPropertyVetoException e) {
            print("ERROR!!!: Could not create FvHost with name ["+host_name+"] for site ["+siteName+"]");
         } catch (WTException e) {
            print("ERROR!!!: Could not create FvHost with name ["+host_name+"] for site ["+siteName+"]");
            print(e.getLocalizedMessage());
         }
      } else {
         print("[createHost for Replica] Invalid command format ["+cmd+"]. Correct is [RH,hostName, siteName]");
      }
   }

   // RV,<vaultName>,<siteName>,<autoFolderCreate>,<defaultTargetForSystemObjects>
   private static void createReplicaVault(String cmd, StringTokenizer stok) {
      // RV takes two to four fields: name, site, and optional autoFolderCreate and
      // defaultTargetForSystem flags. A flag is true only when it equals "true" in any letter
      // case. Example: "RV,Vault1,SiteA,yes,TRUE" stores name "vault1" with autoFolderCreate false
      // and default target true.
      int count = stok.countTokens();
      if ((count >= 2) && (count <= 4)){
         String vaultName = stok.nextToken();
         String siteName = stok.nextToken();
         String vault_name = vaultName.trim().toLowerCase(WTContext.getContext().getLocale());
         boolean isAutoFolderCreation = false;
         boolean isDefaultTargetForSystemObject = false;
         if (stok.hasMoreTokens()) {
            if ((stok.nextToken()).equalsIgnoreCase("true")) {
               isAutoFolderCreation = true;
            }
         }
         if (stok.hasMoreTokens()) {
            if ((stok.nextToken()).equalsIgnoreCase("true")) {
               isDefaultTargetForSystemObject = true;
            }
         }
         try {
            ReplicaVault r_vault = ReplicaVault.newReplicaVault();
            r_vault.setName(vault_name);
            r_vault.setReadOnly(false);
            r_vault.setAutoFolderCreate(isAutoFolderCreation);
            r_vault.setDefaultTargetForSystemObjects(isDefaultTargetForSystemObject);
            Site site = getSiteByName(siteName);
            if (site == null) {
               print("ERROR!!!: Could not create Replica Vault for Site ["+siteName+"] with name ["+vault_name+"]");
               return;
            }
            r_vault.setSite(site);
            boolean isTargetExistingForTheSite = false;
            Vault siteTarget = null;
            // The current default target of the site is read before save, because the four-way
            // check below depends on it.
            siteTarget = FvHelper.service.getDefaultTargetForSite(site);

            if (siteTarget != null) {
               isTargetExistingForTheSite = true;
            }

            // Check for default target field.
            if (!isDefaultTargetForSystemObject && !isTargetExistingForTheSite) {
               print("ERROR!!!: Could not create Replica Vault for Site ["+siteName+"] with name ["+vault_name+"]");
            	print("One vault has to be mandatorily selected as the default target for the site");
            	return;
            	
            } 
            else if (isDefaultTargetForSystemObject && isTargetExistingForTheSite ) {
            	// If the old target cannot be unset, the new vault is still saved but with its
            	// default flag cleared, so the site keeps its previous target.
            	try{
                	String originalDefaultVaultName = FvHelper.service.unsetOldDefaultTargetForSite(site);
                    print("INFO!!! Vault "+ originalDefaultVaultName +" was earlier selected as the default target for the site. That selection will now be unset.");
                    print("Vault " + vault_name +" is now the default target for the site.");
                }
                catch(WTException exception){
                	print("WARN!!!: Cannot unset the old default target for site vault.");
                	print("Vault " + vault_name + " will not be set as the default target for the site.");
                	r_vault.setDefaultTargetForSystemObjects(false);
                }
            }
            // The domain is taken from the site, matching what RH does for hosts, and is set just
            // before the save.
            r_vault.setDomainRef(site.getDomainRef());
            PersistenceHelper.manager.save(r_vault);

            print("Replica Vault ["+vault_name+"] for site ["+siteName+"] created");
         } catch (WTPropertyVetoException e) {
            print("ERROR!!!: Could not create Replica Vault for Site ["+siteName+"] with name ["+vault_name+"]");
            print(e.getLocalizedMessage());
         } catch (WTException e) {
            print("ERROR!!!: Could not create Replica Vault for Site ["+siteName+"] with name ["+vault_name+"]");
            print(e.getLocalizedMessage());
         }
      } else {
         print("[createReplicaVault] Invalid command format ["+cmd+"]. ");
         print(" Correct is :-       [RV,vaultName, siteName] or ");
         print("                     [RV,vaultName, siteName, autoFolderCreate] or ");
         print("                     [RV,vaultName, siteName, autoFolderCreate, defaultTargetForSystem]");
      }
   }

   /**
    * LRV takes only a vault name and places the new replica vault on the local site, found through
    * InterSvrComHelper. Unlike RV, it sets no flags and makes no default-target check for the
    * site.
    */
   private static void createReplicaVaultOnMasterSite(String cmd, StringTokenizer stok) {
      if (stok.countTokens() == 1) {
         String vaultName = stok.nextToken();
         String vault_name = vaultName.trim().toLowerCase(WTContext.getContext().getLocale());

         try {
            ReplicaVault r_vault = ReplicaVault.newReplicaVault();
            r_vault.setName(vault_name);
            r_vault.setReadOnly(false);
            // On the master site
            Site masterSite = InterSvrComHelper.service.getLocalSite();
            r_vault.setDomainRef(masterSite.getDomainRef());
            r_vault.setSite(masterSite);

            PersistenceHelper.manager.save(r_vault);
            print("Replica Vault "+vault_name+" created on Master site");
         }
         catch (WTPropertyVetoException e) {
            print("ERROR!!!: Could not create Replica Vault with name ["+vault_name+"] on Master site");
            print(e.getLocalizedMessage());
         } catch (WTException e) {
            print("ERROR!!!: Could not create Replica Vault with name ["+vault_name+"] on Master site");
            print(e.getLocalizedMessage());
         }
      } else {
         print("[createReplicaVaultOnMasterSite] Invalid command format ["+cmd+"]. Correct is [LRV,vaultName]");
      }
   }

   // RF,<folderName>,<vaultName>
   private static void createReplicaFolder(String cmd, StringTokenizer stok) {
      // RF needs a folder name and a vault name. The folder name is lowercased for storage. The
      // vault name is only trimmed, because getReplicaVaultByName also tries the lowercase form.
      if (stok.countTokens() == 2) {
         String folderName = stok.nextToken();
         String vaultName = stok.nextToken();
         String folder_name = folderName.trim().toLowerCase(WTContext.getContext().getLocale());
         String vault_name = vaultName.trim();

         try {
            ReplicaVault vault = getReplicaVaultByName(vault_name);
            if (vault != null) {
               // The vault's autoFolderCreate flag selects the folder kind. A flagged vault gets a
               // RootFolder added through FvHelper.addRootFolder. Otherwise a ReplicaFolder is
               // saved and then attached with MasterHelper.addFolder. Both kinds are created
               // enabled and writable, with sequence number -1 and the vault's domain.
               if (vault.isAutoFolderCreate()) {
                  print("Replica Vault [" + vault_name + "] has been designated for Automatic Folder Creation!!!");
                  RootFolder rootFolder = RootFolder.newRootFolder();
                  boolean syncNeeded = false;
                  rootFolder.setName(folder_name);
                  rootFolder.setDomainRef(vault.getDomainRef());
                  rootFolder.setSeqNumber(-1);
                  rootFolder.setEnabled(true);
                  rootFolder.setReadOnly(false);
                  FvHelper.service.addRootFolder(vault,  rootFolder, syncNeeded);
                  print("Root Folder ["+folder_name+"] created for Replica Vault ["+vault_name+"].");
               } else { // isAutoFolderCreate is false
                  ReplicaFolder folder = ReplicaFolder.newReplicaFolder();

                  folder.setDomainRef(vault.getDomainRef());
                  folder.setName(folder_name);
                  folder.setSeqNumber(-1);
                  folder.setEnabled(true);
                  folder.setReadOnly(false);
                  // addFolder receives the persisted instance returned by save, not the unsaved
                  // object built above.
                  ReplicaFolder savedF = (ReplicaFolder) PersistenceHelper.manager.save(folder);
                  MasterHelper.service.addFolder(vault, savedF);

                  print("Replica Folder ["+folder_name+"] created in Replica Vault ["+vault_name+"].");
               }
            } else {
               print("ERROR!!!: Cannot create replica folder [" + folder_name + "], Replica Vault [" + vault_name + "] is not found!!!");
            }
         } catch (WTPropertyVetoException e) {
            print("ERROR!!!: Could not create Replica Folder with name ["+folder_name+"] in Replica Vault ["+vault_name+"].");
            print(e.getLocalizedMessage());
         } catch (WTException e) {
            print("ERROR!!!: Could not create Replica Folder with name ["+folder_name+"] in Replica Vault ["+vault_name+"].");
            print(e.getLocalizedMessage());
         }
      } else {
         print("[createReplicaFolder] Invalid command format ["+cmd+"]. Correct is [RF,folderName,vaultName]");
      }
   }

   // RFE,<folderName>
   private static void enableReplicaFolder(String cmd, StringTokenizer stok) {
      // RFE needs exactly one folder name. If the lookup throws, folder stays null, so the
      // not-found message is printed after the error message.
      if (stok.countTokens() == 1) {
         String folderName = stok.nextToken();

         String folder_name = folderName.trim();

         ReplicaFolder folder = null;
         try {
            folder = getReplicaFolderByName(folder_name);
         } catch (WTException e) {
            print("ERROR!!!: Could not enable ReplicaFolder with name ["+folder_name+"]");
            print(e.getLocalizedMessage());
         }

         if (folder != null) {
            // Only the enabled flag is changed and saved. Mounts and other folder attributes are
            // left as they are.
            folder.setEnabled(true);
            try {
               PersistenceHelper.manager.save(folder);
               print("Enabled ReplicaFolder ["+folder_name+"]");
            } catch (WTException e) {
               print("ERROR!!!: Could not enable ReplicaFolder with name ["+folder_name+"]");
               print(e.getLocalizedMessage());
            }
         } else { // folder is null
            print("ERROR!!!: Could not enable ReplicaFolder ["+folder_name+"], no folder ["+folder_name+"] found.");
         }

      } else {
         print("[enableReplicaFolder] Invalid command format ["+cmd+"]. Correct is [RFE,folder_name]");
      }
   }

   // RVE,<vault name>
   private static void enableReplicaVault(String cmd, StringTokenizer stok) {
      // RVE mirrors RFE for vaults. setEnabled on a ReplicaVault can raise
      // WTPropertyVetoException, which is why it has the extra catch.
      if (stok.countTokens() == 1) {
         String vaultName = stok.nextToken();

         String vault_name = vaultName.trim();

         ReplicaVault vault = null;
         try {
            vault = getReplicaVaultByName(vault_name);
         } catch (WTException e) {
            print("ERROR!!!: Could not enable ReplicaVault with name ["+vault_name+"]");
            print(e.getLocalizedMessage());
         }

         if (vault != null) {

            try {
               vault.setEnabled(true);
               PersistenceHelper.manager.save(vault);
               print("Enabled ReplicaVault ["+vault_name+"]");
            } catch (WTException e) {
               print("ERROR!!!: Could not enable ReplicaVault with name ["+vault_name+"]");
               print(e.getLocalizedMessage());
            } catch (WTPropertyVetoException e) {
               print("ERROR!!!: Could not enable ReplicaVault with name ["+vault_name+"]");
               print(e.getLocalizedMessage());
            }
         } else { // vault is null
            print("ERROR!!!: Could not enable ReplicaVault ["+vault_name+"], no folder ["+vault_name+"] found.");
         }

      } else {
         print("[enableReplicaVault] Invalid command format ["+cmd+"]. Correct is [RVE,vault_name]");
      }
   }

   // RM,<folderName>,<hostName>,<mountPath>
   private static void createReplicaMount(String cmd, StringTokenizer stok) {
      // RM needs folder name, host name and mount path. The names are trimmed and the path is used
      // as given. The host name "cluster" resolves through getHostByName to the default host of
      // the local site's cluster.
      if (stok.countTokens() == 3) {
         String folderName = stok.nextToken();
         String hostName = stok.nextToken();
         String mountPath = stok.nextToken();

         String folder_name = folderName.trim();
         String host_name = hostName.trim();

         try {
            FvHost host = getHostByName(host_name);
            if (host != null) {
               // A host that is an individual cluster node is rejected. Cluster mounts have to be
               // requested through the "cluster" keyword.
               if (!FvClusterServerHelper.isClusterNode(host)) {
                  print("Looking for a ReplicaFolder with name ["+folder_name+"]");

                  // A ReplicaFolder is looked up first, and a RootFolder only when none is found,
                  // so a name matching both mounts the replica folder. Each lookup prints its own
                  // not-found error, so mounting a root folder also logs a ReplicaFolder error
                  // first.
                  ReplicaFolder folder = getReplicaFolderByName(folder_name);
                  RootFolder rfFolder = null;
                  Vault vault = null;

                  if (folder != null) {
                     vault = folder.getVault();
                  } else {
                     print("Looking for a RootFolder with name ["+folder_name+"]");
                    rfFolder = getRootFolderByName(folder_name);
                    if (rfFolder != null)
                      vault = rfFolder.getVault();
                  }

                  if (folder != null || rfFolder != null) {
                     Site folderSite = vault.getSite();
                     Site hostSite = host.getSite();
                     // The folder's vault and the host must belong to the same site. Otherwise
                     // nothing is mounted.
                     if (hostSite.equals(folderSite)) {
                        // local host is false
                        boolean localHost = false;
                        if (folder != null) { // replica folder
                           FvMount mount = FvHelper.service.mountFolder(host, folder, mountPath, localHost);
                           // On a standalone host only the new mount is validated. On the cluster
                           // default host all mounts related to the folder are validated, and the
                           // status of each one whose host is a cluster node is printed.
                           if (FvClusterServerHelper.isStandaloneNode(host)) {
                              print("Validitaing the mount PATH "+mountPath+" on host "+host_name+". LocalHost: "+localHost);
                              
                              FvHelper.service.validateRelatedFvMounts(mount, false, false);
                              
                              // Validation records its status in the stored mount, so it is
                              // re-read here. The in-memory copy would still show the status from
                              // before validation.
                              mount = (FvMount)PersistenceHelper.manager.refresh(mount);
                              
                              print("ReplicaFolder "+folder_name+" mounted on host "+host_name+" with PATH="+mountPath+". LocalHost: "+localHost);
                              print("Mount Validation status for PATH "+mountPath+" is '"+mount.getStatus().getDisplay()+"'.");
                           } else {
                              print("Validitaing the mount PATH "+mountPath+" on cluster nodes.");
                              FvHelper.service.validateRelatedFvMounts(folder, true, true);
                              // Loaded by querying for every FvMount whose role A is this folder,
                              // so the list includes the mounts just validated on every node.
                              Vector mounts = getMountsToFolder(folder);
                              for (int i = 0; i < mounts.size(); i++) {
                                 FvMount mount2 = (FvMount)mounts.get(i);
                                 FvHost clNode = mount2.getHost();
                                 if (FvClusterServerHelper.isClusterNode(clNode))
                                    print("Mount Validation status for PATH "+mountPath+", on "+clNode+" is '"+mount2.getStatus().getDisplay()+"'.");
                              }
                           }
                        } else { // root folder
                           FvHelper.service.mountRootFolder(host, rfFolder, mountPath, localHost);
                           print("RootFolder "+folder_name+" mounted on host "+host_name+" with PATH="+mountPath+". LocalHost: "+localHost);
                        }
                     } else { // host site does not match folder site
                        print("ERROR!!!: Could not mount ReplicaFolder ["+folder_name+"] on site ["+folderSite.getName()
                              +"] to host ["+host_name+"] on site ["+hostSite.getName()+"].");
                     }
                  } else { // folder is null
                     print("ERROR!!!: Could not mount ReplicaFolder/RootFolder ["+folder_name+"] to host ["+host_name+"], no ReplicaFolder/RootFolder ["+folder_name+"] found.");
                  }
               } else { // is cluster
                  print("ERROR!!!: Could not mount folder ["+folder_name+"] to host ["+host_name+"], cannot mount on individual node in a cluster.");
                  print("To mount nodes in cluster, pass hostName as 'cluster'.");
               }
            } else { // host is null
               print("ERROR!!!: Could not mount ReplicaFolder ["+folder_name+"] to host ["+host_name+"], no host ["+host_name+"] found.");
            }
         } catch (WTPropertyVetoException e) {
            print("ERROR!!!: Could not mount ["+folder_name+"] to host ["+host_name+"].");
            print(e.getLocalizedMessage());
         } catch (WTException e) {
            print("ERROR!!!: Could not mount ["+folder_name+"] to host ["+host_name+"].");
            print(e.getLocalizedMessage());
         }
      } else {
         print("[createReplicaMount] Invalid command format ["+cmd+"]. Correct is [RM,folderName,hostName,path]");
      }
   }

   /* RR,<vault_name>,<class_name>,<domain_name>,<lifecycle_state_name>
    * 
    */
   private static void serverRequestor_createReplicationRule(String cmd, ArrayList<String> replRuleArgs) throws WTException {
      // Inside the method server the rule is created directly. A client sends the same arguments
      // to serverSide_createReplicationRule through RemoteMethodServer.
      if (SERVER)
      {
         serverSide_createReplicationRule(cmd, replRuleArgs);
      }
      else
      {
          try{
         
            Class[] argTypes   = {String.class, ArrayList.class};
            Object[] argValues = {cmd, replRuleArgs};

            // The null target makes this a static method call. argTypes must match the server
            // method's parameters exactly, here String and ArrayList, or the method is not found.
            RemoteMethodServer.getDefault().invoke("serverSide_createReplicationRule", CLASSNAME, null, argTypes, argValues);
         
            } catch ( InvocationTargetException ite ){
                          /*
                      * This is because the server method can throw all kinds of nasty exceptions,
                      * and we have to catch the one being thrown so that we can pass it back to the client.
                      * All RMI things are going to throw RemoteExceptions for this.  So the server method will throw
                      * the server error as the target of an InvocationTargetException, so we have to unpack it
                      * and throw up what we got to the requester.
                      */
                      Throwable throwable = ite.getTargetException();
                      // A WTException raised on the server is rethrown unchanged, so the caller
                      // sees the original message. Any other cause is wrapped in a new
                      // WTException.
                      if (throwable instanceof WTException) {
                         throw (WTException) throwable;
                      }
                      else {
                         throw new WTException(ite);
                      }
            } catch ( RemoteException rex ) {
               throw new WTException(rex);
            }
      } // END if(SERVER)
   
   }

   /**
    * Public static entry point that the method server reaches by name. It only delegates, so the
    * private logic stays callable in both modes.
    */
   static public void serverSide_createReplicationRule(String cmd, ArrayList<String> replRuleArgs) throws WTException {
      createReplicationRule(cmd, replRuleArgs);
   }

   /**
    * Expects exactly four list entries in the order vault, class, domain, lifecycle state. The
    * vault and domain must already exist. It stores a CollectionCriteria rule marked as a
    * replication rule and links it to the vault.
    */
   private static void createReplicationRule(String cmd, ArrayList<String> replRuleArgs) throws WTException {
      print("Creating Replication Rule...");

      String vaultName = (String)replRuleArgs.get(0);
      String className = (String)replRuleArgs.get(1);
      String domainName = (String)replRuleArgs.get(2);
      String lifeCycleState = (String)replRuleArgs.get(3);

      String vault_name = vaultName.trim();

      // validate the life cycle state, if ALL is passed, set it
      lifeCycleState = validateLifeCycleStateAllValue(lifeCycleState);

      try {
         ReplicaVault vault = getReplicaVaultByName(vault_name);
         if (vault != null) {
            AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(domainName);
            if (domain != null){
               if (vault != null && domain != null) {
                  // Building the criteria, storing them and linking the vault share one
                  // Transaction. tr is set to null after commit, so the finally block rolls back
                  // only when commit was not reached.
                  Transaction tr = new Transaction();
                  try {
                     tr.start();
                     String classLabel = DataopsUtil.getDisplayValueUsingIntrospection(className);
                     // The rule name joins the class display label, domain, state and vault.
                     // Example: label "Part", domain "Default", state "ALL" and vault "v1" give
                     // "RuleFromLoader-Part-Default-ALL-v1". The rule is created in the exchange
                     // container.
                     CollectionCriteria cc = CollectionCriteria.newCollectionCriteria("RuleFromLoader-"+classLabel+"-"+domainName+"-"+lifeCycleState+"-"+vault_name, WTContainerHelper.getExchangeRef());
                     // The context criterion uses the string form of the domain's container
                     // reference. The domain criterion below uses a reference built by
                     // ReferenceFactory.
                     String contextOid = domain.getContainerReference().toString();
                     print("Context Oid.."+contextOid);

                     // Filling other fields of the CollectionCriteria object
                     try{
                        cc.setDescription("This replication rule has been created using a command line utility with data from a csv file");
                        cc.setUsageInfo(UsageInfo.REPLICATION_RULE);
                     }
                     catch(WTPropertyVetoException wtpve){
                        throw new WTException(wtpve);
                     }

                     print("Adding context criteria...");
                     ReplicationRuleHelper.addContextCriterion(cc, contextOid);

                     // add the domain name to rule
                     print("Adding Domain criteria...");
                     ReferenceFactory refFactory = new ReferenceFactory();
                     ReplicationRuleHelper.addDomainCriterion(cc, refFactory.getReference(domain));

                     // Add Object Type
                     print("Adding Object Type criteria...");
                     ReplicationRuleHelper.addObjectTypeCriterion(cc, className);

                     // Add for all iterations.
                     print("Adding Iteration criteria...");                        
                     ReplicationRuleHelper.addIterationCriterion(cc);

                     // Add lifecycle state if specified.
                     if (!lifeCycleState.equals("ALL")) {
                        print("Adding Lifecycle criteria...");
                        ReplicationRuleHelper.addLifecycleCriterion(cc, lifeCycleState);
                     }

                     print("Storing criteria...");
                     // The vault is linked to the criteria object returned by
                     // storeCollectionCriteria, not to the unsaved cc.
                     CollectionCriteria newMaster = CollectionHelper.storeCollectionCriteria(cc);

                     print("Adding Vault criteria...");
                     ReplicationHelper.storeVaultCriteria(vault, newMaster);
                     print("Done");

                     print("Replication Rule created: Vault["+vault_name+"] Class["+className+"] Domain["+domainName+"] LCState["+lifeCycleState+"]");

                     tr.commit();
                     tr = null;


                  } catch (WTException wte) {
                     wte.printStackTrace();
                     throw wte;
                  } finally {
                     if (tr != null) {
                        tr.rollback();
                        tr = null;
                     }
                  }
               }// end if vault != null && domain != null 
            } else { // domain is null
               throw new WTException("ERROR!!!: Cannot create Replication Rule ["+cmd+"].  Referenced Domain ["+domainName+"] does not exist.");
            }
         } else {  //vault is null
            throw new WTException("ERROR!!!: Cannot create Replication Rule ["+cmd+"].  Referenced Replica Vault ["+vault_name+"] does not exist.");
         }
      } catch (Exception e){
         print("Could not create replication rule [" + cmd +"]");
         print(e.getLocalizedMessage());
         throw new WTException(e);
      }          
   }

   /**
    * Matches a stored name equal to either the given text or its lowercase form, so "Vault1" finds
    * "vault1". If several rows match, the first returned wins. When none match, it prints an error
    * and returns null instead of throwing.
    */
   private static ReplicaVault getReplicaVaultByName(String vaultName) throws WTException {
      QuerySpec vaultSpec = new QuerySpec(ReplicaVault.class);
      vaultSpec.appendWhere(new SearchCondition(ReplicaVault.class, "name", "=", vaultName), 0);
      //vault name is all lowercase in the DB
      vaultSpec.appendOr();
      vaultSpec.appendWhere(new SearchCondition(ReplicaVault.class, "name", "=", vaultName.toLowerCase(WTContext.getContext().getLocale())), 0);
      QueryResult qr = PersistenceHelper.manager.find(vaultSpec);
      if (qr.hasMoreElements()) {
         ReplicaVault vault = (ReplicaVault) qr.nextElement();
         return vault;
      } else {
         print("ERROR!!!: ReplicaVault with name ["+vaultName+"] does not exist!!!");
         return null;
      }
   }

   /**
    * Same lookup pattern as getReplicaVaultByName, applied to ReplicaFolder names. It returns null
    * after printing an error when none match.
    */
   private static ReplicaFolder getReplicaFolderByName(String folderName) throws WTException {
      QuerySpec folderSpec = new QuerySpec(ReplicaFolder.class);
      folderSpec.appendWhere(new SearchCondition(ReplicaFolder.class, "name", "=", folderName), 0);
      //folder name is all lowercase in the DB
      folderSpec.appendOr();
      folderSpec.appendWhere(new SearchCondition(ReplicaFolder.class, "name", "=", folderName.toLowerCase(WTContext.getContext().getLocale())), 0);
      QueryResult qr = PersistenceHelper.manager.find(folderSpec);

      if (qr.hasMoreElements()) {
         ReplicaFolder folder = (ReplicaFolder) qr.nextElement();
         return folder;
      } else {
         print("ERROR!!!: ReplicaFolder with name ["+folderName+"] does not exist!!!");
         return null;
      }
   }

   /**
    * Same lookup pattern for RootFolder. createReplicaMount calls it only after the ReplicaFolder
    * lookup has failed.
    */
   private static RootFolder getRootFolderByName(String folderName) throws WTException {
     QuerySpec folderSpec = new QuerySpec(RootFolder.class);
     folderSpec.appendWhere(new SearchCondition(RootFolder.class, "name", "=", folderName), 0);
     //folder name is all lowercase in the DB
     folderSpec.appendOr();
     folderSpec.appendWhere(new SearchCondition(RootFolder.class, "name", "=", folderName.toLowerCase(WTContext.getContext().getLocale())), 0);
     QueryResult qr = PersistenceHelper.manager.find(folderSpec);

     if (qr.hasMoreElements()) {
        RootFolder folder = (RootFolder) qr.nextElement();
        return folder;
     } else {
        print("ERROR!!!: RootFolder with name ["+folderName+"] does not exist!!!");
        return null;
     }
   }

   /**
    * Same exact-or-lowercase lookup for Site names. It returns null and prints an error when no
    * site matches.
    */
   private static Site getSiteByName(String siteName) throws WTException {
      Site site = null;
      QuerySpec siteSpec = new QuerySpec(Site.class);
      siteSpec.appendWhere(new SearchCondition(Site.class, "name", "=", siteName), 0);
      siteSpec.appendOr();
      siteSpec.appendWhere(new SearchCondition(Site.class, "name", "=", siteName.toLowerCase(WTContext.getContext().getLocale())), 0);

      QueryResult result = PersistenceHelper.manager.find(siteSpec);
      if (result.hasMoreElements()) {
         site = (Site) result.nextElement();
      } else {
         print("ERROR!!!: Site with name ["+siteName+"] does not exist!!!");
      }
      return site;
   }

   /**
    * LRMV needs vault, destination site, master host and replica host. Within the vault's current
    * site, each mount of one of the vault's folders is either moved to the replica host or
    * deleted, and then the vault is pointed at the destination site. Saves and deletes are issued
    * one at a time, without a Transaction in this method.
    */
   private static void moveReplicaVaultToReplicaSite(String cmd, StringTokenizer stok) {
      if (stok.countTokens() == 4) {
         String vaultName = stok.nextToken();
         String siteName = stok.nextToken();
         String masterHostName = stok.nextToken();
         String replicaHostName = stok.nextToken();

         String vault_name = vaultName.trim();
         String master_host_name = masterHostName.trim();
         String replica_host_name = replicaHostName.trim();

         ReplicaVault r_vault = null;
         Site destinationSite = null;
         FvHost masterHost = null;
         FvHost replicaHost = null;
         Site originalSite = null;

         try {
            r_vault = getReplicaVaultByName(vault_name);
            destinationSite = getSiteByName(siteName);
            masterHost = getHostByName(master_host_name);
            replicaHost = getHostByName(replica_host_name);

            if (r_vault != null) {
               originalSite = r_vault.getSite();
            }

            // Every lookup has to succeed. Each failed lookup has already printed its own error,
            // so only a summary is printed in the else branch.
            if (r_vault != null && destinationSite != null && masterHost != null && replicaHost != null && originalSite != null) {
               // Get the FvFolder objects that are associated with the folders in the Replica Vault
               // Then get all the FvMount objects for the site.
               // Then for each FvMount object, check if its folder is in the folder objects from step above then
               // update FvHost.

               // Get the folders from old site based on vaultRef.  Use Vault refs.
               Vector folders = FvHelper.service.getAllFolders(originalSite, r_vault);
               // Now get an array of the folders ObjectIdentifiers since don't want to keep enumerating over that vector in a loop below
               Vector folderOids = new Vector(folders.size());
               // Folder identifiers are collected once, so the mount loop can test membership with
               // contains on identifiers instead of comparing objects.
               for (int i = 0; i < folders.size(); i++) {
                  folderOids.addElement(PersistenceHelper.getObjectIdentifier((ReplicaFolder)folders.elementAt(i)));
               }

               // Now get all mounts for the site with Oid 
               Vector fvMounts = FvHelper.service.getSiteMounts(originalSite);

               // Now create two vectors, one for new mounts and the other for old mounts that need to go away
               Vector newMounts = new Vector();
               Vector oldMounts = new Vector();

               // Now iterate through fvMounts and find which object to move and which to delete
               for (int i = 0; i < fvMounts.size(); i++) {
                  FvMount fvm = (FvMount)fvMounts.elementAt(i);
                  if (folderOids.contains(PersistenceHelper.getObjectIdentifier(fvm.getFolder()))) {
                     // Mounts are classified by identifier. Example: vault folders F1 and F2, and
                     // site mounts (F1, master), (F1, h2), (F3, master). F1 on master moves to the
                     // replica host, F1 on h2 is deleted, and F3 is untouched.
                     if (PersistenceHelper.getObjectIdentifier(fvm.getHost()).equals(PersistenceHelper.getObjectIdentifier(masterHost))) {
                        newMounts.addElement(fvm);
                     } else {
                        oldMounts.addElement(fvm);
                     }
                  }
               }

               // Now we have new and old mounts so perform corresponding actions
               for (int i = 0; i < newMounts.size(); i++) {
                  FvMount fvm = (FvMount) newMounts.elementAt(i);
                  String oldHostName = fvm.getHost().getHostName();
                  fvm.setHost(replicaHost);
                  // A moved mount is marked non-local, like the mounts that RM creates.
                  fvm.setLocal(false);
                  print("[moveReplicaVault] Updating FvMount:  H["+oldHostName+"] -> H["+fvm.getHost().getHostName()+"]. F["+fvm.getFolder().getName()+"] Path["+fvm.getPath()+"]");
                  PersistenceHelper.manager.save(fvm);
               }

               for (int i = 0; i < oldMounts.size(); i++) {
                  FvMount fvm = (FvMount) oldMounts.elementAt(i);
                  print("[moveReplicaVault] Deleting FvMount: H["+fvm.getHost().getHostName()+"] F["+fvm.getFolder().getName()+"] Path["+fvm.getPath()+"]");
                  PersistenceHelper.manager.delete(fvm);
               }

               // Finally update the ReplicaVault to point to new site
               r_vault.setSite(destinationSite);
               print("[moveReplicaVault] Updating Replica Vault["+r_vault.getName()+"] to point to Site["+destinationSite.getName()+"]");
               PersistenceHelper.manager.save(r_vault);

               print("[moveReplicaVault] Operation Complete.");
            } else {
               // some objects supplied as arguments are not found
               print("[moveReplicaVault] Some objects supplied as arguments are not found.  Please check log for errors.");
            }
         } catch (WTException wte) {
            print("[moveReplicaVault] Encountered exception.");
            wte.printStackTrace();
         } catch (WTPropertyVetoException wtpve) {
            print("[moveReplicaVault] Encountered exception.");
            wtpve.printStackTrace();
         }

      } else {
         print("[moveReplicaVault] Invalid command format ["+cmd+"]. Correct is [LRMV,vaultName,destinationSiteName,masterHost, replicaHost]");
      }
   }

  /**
   * Handles the dash options. For -listDomains the second argument is a container path, and any
   * third argument, whatever its text, turns on descendant containers. Missing arguments for the
   * rule options print usage and return normally instead of throwing.
   */
  private static void processCommandLineSpecialArgs(String[] argv) throws Exception {
    int numArgs = argv.length;
    String command  = argv[0];
    String arg1 = null;
    boolean withDescendants = false;
    if (command.equals("-listContainers")) {
       processListContainers();
    }
    else if (command.equals("-listDomains")) {
       if (numArgs >= 2) {
          arg1 = argv[1];
       }
       if (numArgs >= 3) {
          withDescendants = true;
       }
       processListDomains(arg1, withDescendants);
    } 
   else if (command.equals("-listReplicationRules")) {
     String siteName = null;
     if(numArgs >=2) {
       processListReplicationRules(argv[1]);    
      }
     else{
       print("Command: -listReplicationRules must be followed by a name of the site or ALL_SITES");
       usage();
     }
   }
   else if (command.equals("-deleteReplicationRules")) {
     String ruleName = null;
     if(numArgs >=2) {
       processDeleteReplicationRules(argv[1]);    
      }
     else{
       print("Command: -deleteReplicationRules must be followed by a name of the rule or ALL_RULES");
       usage();
     }
   }
   else {
      print("Unknown command: ["+command+"]");
      usage();
   }
 }

  /**
   * "ALL_RULES" in any letter case asks for confirmation and reads one byte from standard input.
   * Any answer other than Y or y exits with status 1. Any other value is treated as a single rule
   * name.
   */
  private static void processDeleteReplicationRules(String ruleName) {
    print("In processDeleteReplicationRules="+ruleName);
   try {
    if (ruleName.equalsIgnoreCase("ALL_RULES")) {
      print("Are you sure you want to delete all the replication rules? Y/N");
      try {
            int option = System.in.read();
             char ch = (char) option;
             if (option == 89 || option == 121) // Y or y
            {
               ReplicaLoader.deleteAllRules();
            } else
               System.exit(1);
    } 
    catch (IOException e) {
            System.out.println(e);
            System.exit(1); 
    }
  }
    else {
       deleteRule(ruleName); 
    }
  }
   catch (Exception e) {
         System.out.println("Error in deleting rules " +e) ;
         print(e.getLocalizedMessage());
   }
  }

  
  /**
   * Reuses the enabled-rule query and adds a condition on the master's name. Rows hold the
   * selected CollectionCriteria at index 0. Only the first matching row is deleted. Disabled rules
   * are outside the query, so for them "No rule found" is printed.
   */
  private static void deleteRule(String ruleName) throws WTException {
    QuerySpec qs = new QuerySpec();
    qs = queryForEnabledReplicationRules();
    
    int ccClass = qs.getFromClause().getPosition(CollectionCriteria.class);
    qs.appendAnd();
    SearchCondition searchCondition = new SearchCondition(CollectionCriteria.class,"master>name","=",ruleName);
    // The index pair binds the name condition to the CollectionCriteria entry of the from clause,
    // using -1 where no second class is involved.
    int []ccRoleIndex = {ccClass, -1};
    qs.appendWhere(searchCondition,ccRoleIndex);
    
    
    StatementSpec stmtSpec = (StatementSpec)qs;
    QueryResult qr = PersistenceHelper.manager.find(stmtSpec);
    CollectionCriteria cc = null;
    if(qr.size()==0){
      print("No rule found with name "+ruleName);
    }
    if(qr.hasMoreElements()){
      Object[] criteriaObj = (Object[])qr.nextElement();
      cc = (CollectionCriteria)criteriaObj[0];
      print("Deleting rule--->"+ruleName);
      PersistenceHelper.manager.delete(cc);
    }   
  }
  
  /**
   * Collects every row of the enabled-rule query into a WTHashSet and removes them all with one
   * bulk delete. The count is taken before the delete so it can be reported afterwards.
   */
  private static void deleteAllRules() throws WTException {   
    print("Deleting All the Rules...");    
    QuerySpec qs = new QuerySpec();
    qs = queryForEnabledReplicationRules();
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
       WTHashSet toBeDeleted = new WTHashSet();
    toBeDeleted.addAll(qr);
      if (!toBeDeleted.isEmpty()) {
         int size = toBeDeleted.size();
         PersistenceHelper.manager.delete(toBeDeleted);
         print(size+" rules deleted.");             
      }
      else {
        print("No rules found.");
      }
  }  
  

  
  /**
   * Builds a two-class query that selects only CollectionCriteria and joins the master table
   * without selecting it. The four conditions, joined by AND, keep the latest iteration whose
   * master is a replication rule and is enabled.
   */
  private static QuerySpec queryForEnabledReplicationRules() throws WTException {    
    QuerySpec qs = new QuerySpec();
        int ccClass = qs.addClassList(CollectionCriteria.class, true);
        int coCriteriaClass = qs.addClassList(CollectionCriteriaMaster.class, false);
         
        // {ccClass, -1} binds single-class conditions to the criteria entry. {ccClass,
        // coCriteriaClass} binds the join condition to both entries.
        int[] ccIndexArray = {
            ccClass, -1
        };
        int[] ccCCArray = {
            ccClass, coCriteriaClass
        };
    
        
        //Latest iteration
    SearchCondition search = new SearchCondition(CollectionCriteria.class,"iterationInfo.latest", "TRUE");
        qs.appendWhere(search, ccIndexArray);
    
        //Usage info of replication rule
    search = new SearchCondition(CollectionCriteria.class, "master>usageInfo", "=", UsageInfo.REPLICATION_RULE);
        qs.appendAnd();
        qs.appendWhere(search, ccIndexArray);

        //Enabled rules
    search = new SearchCondition(CollectionCriteria.class, "master>enabled", "TRUE");
        qs.appendAnd();
        qs.appendWhere(search, ccIndexArray);
        
        // Join rule iteration to its master
    search = new SearchCondition(CollectionCriteria.class, "masterReference.key.id", CollectionCriteriaMaster.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendAnd();
        qs.appendWhere(search, ccCCArray);
        
        return qs;
  }
 
  /**
   * ALL_SITES in any letter case leaves site null, and listReplicationRules reads null as every
   * site. For a named site a failed or empty lookup returns before anything is listed.
   */
  private static void processListReplicationRules(String siteName) {
   Site site = null;
   int ALL_SITES = 0;
   if(siteName.equalsIgnoreCase("ALL_SITES")) {
     ALL_SITES = 1;
   }
   else {
   try {
        site = getSiteByName(siteName);
       } 
    catch (WTException e) {
            print("ERROR!!!: Could not retrieve site ["+siteName+"]!!!");
            print(e.getLocalizedMessage());
       }
   if(site==null && ALL_SITES==0)
    return;
  }
   try {
   listReplicationRules(site);
   }   
   catch(Exception e) {
     System.out.println("Exception ..." +e) ;
     print(e.getLocalizedMessage());
   }
 }
  
  /**
   * A null site means every site returned by InterSvrComHelper.getAllSites is listed in turn.
   */
  private static void listReplicationRules(Site site) throws WTException{
    if(site==null) {
      // get all sites for all-sites flag
      Enumeration allSitesOfDomain = InterSvrComHelper.service.getAllSites();
      while(allSitesOfDomain.hasMoreElements()) {
        listReplicationRulesForSite((Site) allSitesOfDomain.nextElement());
      }
    } 
    else {
      listReplicationRulesForSite(site);
    }
  }
  
   /**
    * Lists the rules of each remote vault that MasterHelper reports for the site. A site with no
    * such vaults prints only its heading.
    */
   private static void listReplicationRulesForSite(Site site) throws WTException{
     System.out.println("");
     print("Getting all replication rules for Site " + site.getName());
     ReplicaVault r_vault = null;
     Enumeration remoteVaults = MasterHelper.service.getRemoteVaults(site).elements();       
     while(remoteVaults.hasMoreElements()) {
       r_vault = (ReplicaVault)remoteVaults.nextElement();
       listReplicationRules(r_vault);
     }
  }
  
  /**
   * For each enabled rule linked to the vault, it pulls the types, lifecycle states and contexts
   * from the rule's criterion inputs and prints them on one line. A missing lifecycle criterion is
   * shown as ALL, the same meaning createReplicationRule gives it.
   */
  private static void listReplicationRules(ReplicaVault vault) throws WTException {
    CollectionCriteria cc = null;
    ArrayList includeTypes = null;
    ArrayList lifecycleStates = null;
    ArrayList selContexts = null;
    TypeValueObject tvo = null;
    StringValueObject svo = null;
    CriterionObject[] criterionObjects = null;
    InputValue[] inputs = null;
    String name = vault.getName();
    System.out.println("");

    ArrayList CCs = getCriteriaListForVault(vault);
    if (CCs.size()==0){
      print("No Rules found for vault" + " " + name);
      return;
   }      
    
   for(Iterator it=CCs.iterator(); it.hasNext(); ) {
     // Reset per rule, so values from one rule never show up under the next.
     includeTypes = null;
     lifecycleStates = null;
     selContexts = null;
     cc = (CollectionCriteria)it.next();
     if(!cc.isEnabled()){
       continue;
     }
     criterionObjects= cc.getCriterionObjects();
     for (int i = 0; i <criterionObjects.length; i++) {
        inputs= criterionObjects[i].getInputs();
        for (int k = 0; k <inputs.length; k++){
           String actName = inputs[k].getName();
           // break leaves only the loop over inputs, so each criterion contributes its first
           // recognized input. A later criterion overwrites a value taken from an earlier one.
           if(actName.equals("include-types")){
              includeTypes = inputs[k].getValueObjectList();
              break;
           } 
           else if(actName.equals("lifecycle-state")){
              lifecycleStates =  inputs[k].getValueObjectList();
              break;
           }
           else if(actName.equals("context-reference")){
            selContexts = getContextValues(inputs[k]);
            break;
           }
          }
       }
    
    System.out.println("");
    System.out.println("[Rule Name]==>" + cc.getName());
    // The target vault name is printed only when the rule has a type criterion.
    if(includeTypes!=null) {
      System.out.print("[TargetVault]==>" +name);
      Iterator it2 = includeTypes.iterator();
      System.out.print(", [ObjectType]==> ");
      while(it2.hasNext()) {
        String displayClassName = "";
        tvo = (TypeValueObject) it2.next();
        String className = tvo.getType();
        displayClassName = DataopsUtil.getDisplayValueUsingIntrospection(className);    
        System.out.print(displayClassName+", "); 
      }
    }
    if(lifecycleStates!=null){
      Iterator it2 = lifecycleStates.iterator();
      System.out.print("[LifecycleState]==> ");
      while(it2.hasNext()){
        String state = "";
        svo =(StringValueObject)it2.next();
        state=svo.getString();
        System.out.print(state+", ");
      }
    }
    else{
      System.out.print("[LifecycleState]==> ALL, ");
    }   
    if(selContexts!=null){
       Iterator it3 = selContexts.iterator();
       System.out.print("[Context]==> ");
       while (it3.hasNext()){
         System.out.print((String)(it3.next())+", ");            
       }       
    }
    System.out.println("");    
   }
  }


 /**
  * Formats each ContextValueObject as "containerName;selection" and skips values of other types.
  * It returns null instead of an empty list when none are found, and the caller then prints no
  * context part.
  */
 private static ArrayList<String> getContextValues(InputValue input){
   ArrayList contextValues = input.getValueObjectList();
    ArrayList outputList=null;
    for(int num = 0; num < contextValues.size(); num++){
       Object o = contextValues.get(num);
       if(o instanceof ContextValueObject){
         String outputValue="";
         ContextValueObject cvo = (ContextValueObject)contextValues.get(num);
         String contexName=((WTContainerRef)cvo.getReference()).getName();
         outputValue = contexName + ";" + cvo.getSelection();
         if(outputList==null){
           outputList = new ArrayList();
         }
         outputList.add(outputValue);
       }
    }
   return outputList;
 }

 /**
  * Navigates from the vault along the theCollectionCriteria role through CriteriaSupportDataLink,
  * filtered to latest iterations. The empty index array applies the condition to the navigation
  * query's target class. It returns an empty list when the vault has no rules.
  */
 static ArrayList<CollectionCriteria> getCriteriaListForVault(ReplicaVault vault) throws WTException{
    ArrayList cc = new ArrayList();
    CollectionCriteria ruleCriteria = null;
    // Only the latest iteration of each rule is gathered.
    QuerySpec qs = new QuerySpec(CollectionCriteria.class, CriteriaSupportDataLink.class);
    SearchCondition sc = new SearchCondition(CollectionCriteria.class,"iterationInfo.latest" , "TRUE");
    int inds[] = new int[]{};
    qs.appendWhere(sc, inds);    

    QueryResult qr = PersistenceHelper.manager.navigate(vault, "theCollectionCriteria", qs);
    while (qr.hasMoreElements()) {
       ruleCriteria = (CollectionCriteria) qr.nextElement();
       cc.add(ruleCriteria);
    }
    return cc;
 }

 
 /**
  * With no container path it lists every domain. Otherwise it resolves the path and lists the
  * container's domains, including descendant containers when requested. Each failure prints a
  * message and returns.
  */
 private static void processListDomains(String arg1, boolean includeDescendantContainers) {
    WTContainerRef containerRef = null;
    // Starts as an empty enumeration, so if allDomains fails the loop below prints nothing.
    Enumeration domains = new Vector().elements();
    if (arg1 == null) { // no container arg, list all domains
       try {
          domains = AdministrativeDomainHelper.manager.allDomains();
       } catch (WTException e) {
          print("Error getting all domains!!!");
          print(e.getLocalizedMessage());
       }
    } else { // get the domains for the container specified at container
      try {
         containerRef = WTContainerHelper.service.getByPath(arg1);
         if (containerRef == null) {
            print("Error finding container by path ["+arg1+"]");
            return;
         }
      } catch (WTException e) {
         print("Error finding container by path ["+arg1+"]");
         print(e.getLocalizedMessage());
         return;
      }
      try {
          domains = AdministrativeDomainHelper.manager.allDomains(containerRef, includeDescendantContainers);
       } catch (WTException e) {
         print("Error getting domains for container ["+arg1+"] includeDescendentContainers ["+includeDescendantContainers+"]!!!");
         print(e.getLocalizedMessage());
         
         return;
       }
    }
    
    while (domains.hasMoreElements()) {
       AdministrativeDomain domain = (AdministrativeDomain)domains.nextElement();
       String path = null;
       try {
          path = AdministrativeDomainHelper.manager.getDomainPath(domain);
       } catch (WTException e) {
         print("Error getting path for domain ["+domain.toString()+"]");
         print(e.getLocalizedMessage());
         // A failure to get one domain's path stops the listing, so the domains after it are not
         // printed.
         return;
       }
       print(path);
    }
 }

 /**
  * An empty ContainerSpec is passed to getContainers, and the path of each container it returns is
  * printed on its own line.
  */
 private static void processListContainers() {
    try {
       ContainerSpec cs = new ContainerSpec();
       QueryResult qr = WTContainerHelper.service.getContainers(cs);
       while (qr.hasMoreElements()) {
          WTContainer container = (WTContainer) qr.nextElement();
          WTContainerRef cr = WTContainerRef.newWTContainerRef(container);
          String path = WTContainerHelper.getPath(cr);
          print(path);
       }
    } catch (WTException e) {
      print("Could not print list of container paths!!!");
      print(e.getLocalizedMessage());
    }
 }
 
 /**
  * "cluster" in any letter case returns the default host of the local site's cluster without
  * running a name query. Other names use the exact-or-lowercase lookup and give null with a
  * printed error when nothing matches.
  */
 private static FvHost getHostByName(String hostName) throws WTException {
    // if given hostName is "cluster", then return the default host for current cluster
    if (hostName.equalsIgnoreCase("cluster") ) {
       return FvClusterHelper.getDefaultHost(InterSvrComHelper.service.getLocalSite());
    }
    
    QuerySpec hostSpec = new QuerySpec(FvHost.class);
    hostSpec.appendWhere(new SearchCondition(FvHost.class, "hostName", "=", hostName), 0);
    //host name is all lowercase in the DB
    hostSpec.appendOr();
    hostSpec.appendWhere(new SearchCondition(FvHost.class, "hostName", "=", hostName.toLowerCase(WTContext.getContext().getLocale())), 0);
    QueryResult qr = PersistenceHelper.manager.find(hostSpec);

    if (qr.hasMoreElements()) {
         FvHost host = (FvHost) qr.nextElement();
         return host;
    } else {
      print("ERROR!!!: FvHost with name ["+hostName+"] does not exist!!!");
      return null;
    }
 } 

 /**
  * Every message of the loader, errors included, goes to standard output.
  */
 private static void print(String msg) {
    System.out.println(msg);
 }

 private static void usage(){
    print("Usage:");
    print("    ReplicaLoader with no arguments loads data from file \"fvloader.csv\"in /loadFiles directory.");
    print("    ReplicaLoader [Full File Name] loads data from supplied file.");
    print("    ReplicaLoader [-listContainers] prints list of container paths.");
    print("    ReplicaLoader [-listDomains] [containerPath] [-includeDescendentContainers] prints list of domain paths.");
    print("          Last two arguments are optional. If not specified, print all domains in the system. ");
    print("    ReplicaLoader [-listReplicationRules] [site name] prints list of existing Policy rules for given");
    print("          site.  If site name specified as constant ALL_SITES, returns all rules."); 
   print("    ReplicaLoader [-deleteReplicationRules] [\"rule name\"] deletes the replication rule having the specified name.");
   print("            If rule name is specified as constant ALL_RULES, all rules will be deleted.");
 }
 /** If state is "ALL" in any letter case, return "ALL"; otherwise return the state unchanged */
 private static String validateLifeCycleStateAllValue(String lifeCycleState){
    if((lifeCycleState != null) && (lifeCycleState.equalsIgnoreCase("ALL"))){
       return "ALL";
    }
    return lifeCycleState;
 }

 /** Get mounts to a specified folder */
 private static Vector getMountsToFolder(ReplicaFolder folder) {
    // The query matches mounts whose role A object id equals the folder's id. Any exception is
    // printed, and whatever mounts were collected so far, possibly none, are returned.
    ObjectIdentifier folderOid = PersistenceHelper.getObjectIdentifier(folder);
    Vector mounts = new Vector();

    try {        
       QuerySpec qs = new QuerySpec(FvMount.class);

       qs.appendWhere(new SearchCondition(FvMount.class, "roleAObjectRef.key.id", "=", folderOid.getId()));
       QueryResult aResult = PersistenceHelper.manager.find(qs);

       while (aResult.hasMoreElements()) {
          mounts.addElement((FvMount) aResult.nextElement());
       }		
    } catch (Exception e) {
       print(e.getMessage());
    }
    return mounts;
 }
}
