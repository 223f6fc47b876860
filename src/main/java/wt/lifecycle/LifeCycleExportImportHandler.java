/*
 * Exports life cycle templates to CSV text files in a configured directory and imports them back
 * through the file loader. An export writes a short header, then for each template a
 * LifeCycleTemplateBegin line and one block per phase. The phase blocks start at the template's
 * initial phase and recurse along NEXT successions. Each block holds role holder, ACL entry and
 * criterion lines. All succession lines are held back and written after the template's last phase
 * block, then LifeCycleTemplateEnd closes the template. The static initializer fixes the export
 * directory and wt.home once at class load, and every export and import path is built from them.
 */
package wt.lifecycle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.access.AdHocAclSpec;
import wt.clients.windchill.AboutWindchill;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.load.LoadFromFile;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.project.ActorRole;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class is a utility which provides export and import functionality for
 * LifeCycleTemplates. This class uses LoadFromFile to perform the import functionality.
 */
public final class LifeCycleExportImportHandler
{
    /**
     * The three header lines start with "#--" and are written once per export, ahead of all
     * templates, only when at least one template is given.
     */
    private static final String EXPORT_HEADER = "#--This file was"
        + " generated from Windchill ";
    private static final String EXPORT_HEADER_USER = "#--By  ";
    private static final String EXPORT_HEADER_TIMESTAMP = "#--On  ";
    /**
     * Each tag below is written as the first field of the kind of CSV line it names.
     */
    private static final String LIFECYCLE_TEMPLATE_BEGIN =
        "LifeCycleTemplateBegin";
    private static final String LIFECYCLE_TEMPLATE_END =
        "LifeCycleTemplateEnd";
    private static final String PHASE_TEMPLATE_BEGIN =
        "PhaseTemplateBegin";
    private static final String PHASE_SUCCESSION_BEGIN =
        "PhaseSuccessionBegin";
    private static final String PHASE_TEMPLATE_END =
        "PhaseTemplateEnd";
    private static final String CRITERION =
        "Criterion";
    private static final String ROLE_HOLDER =
        "RoleHolder";
    private static final String ACTOR_ROLE_HOLDER =
        "ActorRoleHolder";
    private static final String INDIRECT_ROLE_HOLDER =
        "IndirectRoleHolder";
    private static final String WT_ACL_ENTRY =
        "WTAclEntry";
    private static final String CONTAINER =
        "Container";
    /**
     * Uses the platform line separator, so exported lines end in "\r\n" on Windows and "\n"
     * elsewhere.
     */
    private static final String NEW_LINE =
        System.getProperty("line.separator");
    private static final String COMMA_DELIMITER = ",";
    private static final String CSV_SUFFIX = ".csv";
    private static final String RESOURCE =
        "wt.lifecycle.lifecycleResource";
    /**
     * These finals are assigned in the static initializer's finally block, which Java requires so
     * that they are definitely assigned on every path.
     */
    private static final boolean VERBOSE;
    private static final String EXPORT_IMPORT_DIRECTORY;
    private static final String WT_HOME;

    private static final String SERVICE_NAME = "LifeCycleService";
    private static final org.apache.log4j.Logger logger = LogR.getLogger(
            LifeCycleExportImportHandler.class.getName());

    /**
     * Reads the local properties once when the class loads. If wt.lifecycle.verbose is true, the
     * logger is raised to DEBUG. A configured export directory must end with a separator, because
     * file names are appended to it directly.
     */
    static
    {
        boolean verbose = false;
        String dir = null;
        String home = null;
        try
        {
            WTProperties pp = WTProperties.getLocalProperties();
            verbose = pp.getProperty("wt.lifecycle.verbose",
                                     false);
            home = pp.getProperty("wt.home");
            // The default is wt.home/loadFiles/LifeCycleExportImport/; for example, a wt.home of
            // /opt/wt gives /opt/wt/loadFiles/LifeCycleExportImport/.
            dir = pp.getProperty("wt.lifecycle.exportImportDirectory",
                                 home + File.separator + "loadFiles" + File.separator + "LifeCycleExportImport" + File.separator);

            if (verbose)
            {
                if (!logger.isDebugEnabled())
                {
                    logger.setLevel(org.apache.log4j.Level.DEBUG);
                }
            }
        }
        catch(Throwable t)
        {
            // Any failure while reading properties is logged and rethrown as
            // ExceptionInInitializerError, so the class cannot be loaded and later uses fail too.
            logger.error(SERVICE_NAME
                                    + ": Error reading wt.lifecycle.* properties",
                                t);
            throw new ExceptionInInitializerError(t);
        }
        finally
        {
            VERBOSE = verbose;
            EXPORT_IMPORT_DIRECTORY = dir;
            WT_HOME = home;
        }
    }

    /**
     * This method scans all of the files in a specific
     * directory(EXPORT_IMPORT_DIRECTORY) and stores the names of just the
     * CSV files to a Vector and then returns the Vector of strings.
     *
     * @return String Vector with the names of all the files.
     * @exception LifeCycleException -
     * @exception WTException if there is problem finding or creating the directory.
     */
    protected static Vector findExportImportFileNames()
        throws WTException, LifeCycleException
    {
        String fileName = null;
        Vector allFileNames = new Vector();
        String substring = null;
        //make sure the default directory exists
        File d = LifeCycleExportImportHandler.verifyDirectoryExists(EXPORT_IMPORT_DIRECTORY,
                true);
        //go through each of the files and extract the name of each file without the .csv suffix
        if(d.isDirectory())
        {
            // The directory has just been created if it was missing. list() returns bare names, so
            // the full path is rebuilt below by concatenating the directory and the name.
            String files[] = d.list();
            for(int i = 0; i < files.length; i++)
            {
                File f = new File(EXPORT_IMPORT_DIRECTORY + files[i]);
                fileName = f.getName();
                // Keeps only regular files whose name is longer than ".csv" and ends with it in
                // any case. For example, "Plan.CSV" yields "Plan", while a file named just ".csv"
                // is skipped because its length is not greater than four.
                if(!f.isDirectory()
                         && fileName.length() > CSV_SUFFIX.length()
                         && fileName.substring(fileName.length() - CSV_SUFFIX.length()).equalsIgnoreCase(CSV_SUFFIX))
                {
                    substring = fileName.substring(0,
                                                   (fileName.length() - CSV_SUFFIX.length()));
                    allFileNames.addElement(substring);
                }
            }
        }
        return allFileNames;
    }

    /**
     * This method exports the selected templates into the file
     * templateName.csv in the EXPORT_IMPORT_DIRECTORY.
     *
     * @return void
     * @exception WTException
     * @exception LifeCycleException -
     */
    protected static void exportTemplates(Vector templatesToExport,
                                          String templateName,
                                          boolean append)
        throws WTException, LifeCycleException
    {
        try
        {
            // The whole file content is built in memory first. A WTException from any template
            // propagates before the FileWriter is opened, so nothing is written in that case.
            StringBuffer sb = new StringBuffer();
            Enumeration e = templatesToExport.elements();
            LifeCycleTemplate lifeCycleTemplate = null;

            // An empty vector writes no header, so the file receives an empty string; without
            // append, this leaves the file empty.
            if(e.hasMoreElements())
            {
                String userId = SessionHelper.manager.getPrincipal().getName();
                //File Header
                sb.append(EXPORT_HEADER + AboutWindchill.getSystemLevel() + NEW_LINE);
                sb.append(EXPORT_HEADER_USER + userId + NEW_LINE);
                sb.append(EXPORT_HEADER_TIMESTAMP
                                + new Date().toGMTString() + NEW_LINE);
            }
            while(e.hasMoreElements())
            {
                lifeCycleTemplate = (LifeCycleTemplate)e.nextElement();
                sb = exportTemplateAsStringBuffer(lifeCycleTemplate,
                                                  sb);
            }

            // Creates the export directory if needed; otherwise a LifeCycleException is thrown
            // before any file is opened.
            LifeCycleExportImportHandler.verifyDirectoryExists(EXPORT_IMPORT_DIRECTORY,
                    true);
            // The target is the directory plus templateName plus ".csv". With append true the text
            // is added to the end of an existing file; with false the file is replaced.
            FileWriter out = new FileWriter((EXPORT_IMPORT_DIRECTORY
                                                + templateName + CSV_SUFFIX),
                                            append); //if the caller wants to append we do so
            if(logger.isDebugEnabled())
            {
                logger.debug("Writing data to the "
                                        + EXPORT_IMPORT_DIRECTORY
                                        + templateName + CSV_SUFFIX + " file");
            }
            // The finally block closes the writer even when the write fails. That IOException then
            // reaches the outer catch and is wrapped with the template name.
            try
            {
                out.write(sb.toString());
                out.flush();
            }
            finally
            {
                out.close();
            }
            if(logger.isDebugEnabled())
            {
                logger.debug("created file = " + sb.toString());
            }
        }
        catch(IOException ioEx)
        {
            throw new WTException(ioEx,
                                  templateName);
        }
    }

    /**
     * This method appends to the given StringBuffer the CSV format of the
     * given LifeCycleTemplate, such as name, supported class, etc, followed by
     * its phases and phase successions.
     *
     * @param lifeCycleTemplate
     * @param sb StringBuffer for LifeCycle Template object
     * @return StringBuffer
     * @exception WTException -
     */
    public static StringBuffer exportTemplateAsStringBuffer(LifeCycleTemplate lifeCycleTemplate,
            StringBuffer stringBuffer)
        throws WTException
    {
        WTContainerRef container = lifeCycleTemplate.getContainerReference();
        String name = lifeCycleTemplate.getName();

        // Two lookups by name in the template's container guard the export. A match from the
        // three-argument lookup with false is rejected as disabled. A miss from the two-argument
        // lookup is rejected as not in context. Both checks run before anything is appended, so a
        // rejected template leaves the buffer unchanged.
        if(LifecycleExportImportHelper.findTemplateMasterByName(name,
                container,
                false)
                   != null)
        {
            throw new WTException(RESOURCE,
                                  lifecycleResource.DISABLED_TEMPLATE_NOT_EXPORTED,
                                  null);
        }

        if(LifecycleExportImportHelper.findTemplateMasterByName(name,
                container)
                   == null)
        {
            throw new WTException(RESOURCE,
                                  lifecycleResource.TEMPLATE_NOT_IN_CONTEXT,
                                  null);
        }

        PhaseTemplate initPhase = null;
        // The template line comes first, followed by every phase block reached from the initial
        // phase.
        stringBuffer.append(stringLifeCycleTemplate(lifeCycleTemplate));
        //starting with the initial phase in the lifecycle we will iterate recursively
        //through all of the phases adding links of phase sucessors to stringBuffer.
        initPhase = getInitialPhase(lifeCycleTemplate);

        // Holding succession lines in their own buffer places every PhaseSuccessionBegin line
        // after all PhaseTemplateBegin…PhaseTemplateEnd blocks of this template.
        StringBuffer links = new StringBuffer();
        LifeCycleExportImportHandler.getAllSuccessors(lifeCycleTemplate,
                initPhase,
                stringBuffer,
                links);

        stringBuffer.append(links);

        //End of LifeCycleTemplate file format
        stringBuffer.append(LIFECYCLE_TEMPLATE_END + NEW_LINE);

        // Returns the same buffer it was given, now extended, so the caller's reassignment in
        // exportTemplates keeps a single buffer.
        return stringBuffer;

    }

    /**
     * This method imports the data into WT DB from the file passed into it.
     * The physical load of the data is done by the LoadFromFile
     * (wt.load.LoadFromFile) class.
     *
     * @return void
     * @exception WTException -
     * @exception LifeCycleException -
     */
    protected static void importTemplates(String inputFile)
        throws WTException, LifeCycleException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Reading from " + inputFile + " file");
        }

        try
        {
            // The input path is used exactly as given, unlike the overload below, which builds it
            // from the export directory.
            String loadingCSVFileName = inputFile;
            // The loader maps CSV line tags through the fixed map file under wt.home/loadFiles.
            String mapFileName =
                WT_HOME + File.separator + "loadFiles" + File.separator + "csvmapfile.txt";
            String preLoadCommand = null;
            String delimeterRegExp = COMMA_DELIMITER;
            Hashtable configuration = new Hashtable(10);

            // Rows are loaded with the "create" loader, run as the current session principal, with
            // a comma as the field delimiter.
            String loader = "create";

            String user =
                SessionHelper.manager.getPrincipal().getName();

            LoadFromFile.doFileImport(loadingCSVFileName,
                                      mapFileName,
                                      preLoadCommand,
                                      delimeterRegExp,
                                      loader,
                                      user,
                                      configuration);
        }
        catch(Exception ex)
        {
            // Any loader or session failure is wrapped in a WTException.
            throw new WTException(ex);
        }
    }

    /**
     * This method imports the data into WT DB from the CSV file of the given
     * name in the EXPORT_IMPORT_DIRECTORY. The physical load of the data is
     * done by the LoadFromFile (wt.load.LoadFromFile) class.
     *
     * @return void
     * @exception WTException -
     * @exception LifeCycleException -
     */
    protected static void importTemplates(String fileName,
                                          WTContainerRef container)
        throws WTException, LifeCycleException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Reading from " + EXPORT_IMPORT_DIRECTORY
                                    + fileName + CSV_SUFFIX + " file");
        }
        try
        {
            // The file is looked up as the export directory plus the given name plus ".csv", the
            // same path exportTemplates writes.
            String loadingCSVFileName = EXPORT_IMPORT_DIRECTORY + fileName + CSV_SUFFIX;
            String mapFileName =
                WT_HOME + File.separator + "loadFiles" + File.separator + "csvmapfile.txt";
            String preLoadCommand = null;
            String delimeterRegExp = COMMA_DELIMITER;
            Hashtable configuration = new Hashtable(10);

            String loader = "create";

            String user =
                SessionHelper.manager.getPrincipal().getName();

            LoadFromFile.doFileImport(loadingCSVFileName,
                                      mapFileName,
                                      preLoadCommand,
                                      delimeterRegExp,
                                      loader,
                                      user,
                                      configuration);
        }
        catch(Exception ex)
        {
            throw new WTException(ex);
        }
    }

    private static String stringLifeCycleTemplate(LifeCycleTemplate lifeCycleTemplate)
    {
        // Fields in order are the tag, escaped name, escaped description, supported class,
        // location, enabled, routing and basic flags, and container name (empty when there is no
        // container). Only the name and description pass through replaceSpecialCharacters; for
        // example, a name "A,B" is written as "A#B".
        String lifeCycleTemplateBegin =
            LIFECYCLE_TEMPLATE_BEGIN
            + COMMA_DELIMITER
            + replaceSpecialCharacters(lifeCycleTemplate.getName())
            + COMMA_DELIMITER
            + replaceSpecialCharacters(lifeCycleTemplate.getDescription())
            + COMMA_DELIMITER + lifeCycleTemplate.getSupportedClass()
            + COMMA_DELIMITER + lifeCycleTemplate.getLocation()
            + COMMA_DELIMITER + lifeCycleTemplate.isEnabled()
            + COMMA_DELIMITER + lifeCycleTemplate.isRouting()
            + COMMA_DELIMITER + lifeCycleTemplate.isBasic()
            + COMMA_DELIMITER + ((lifeCycleTemplate.getContainer() !=
                                      null)
                                     ? lifeCycleTemplate.getContainer()
                                     .getName()
                                     : "") + NEW_LINE;
        return lifeCycleTemplateBegin;
    }

    private static String stringPhaseTemplate(PhaseTemplate phaseTemplate)
    {
        // Fields in order are the tag, phase name, phase state, phase workflow display identifier,
        // gate workflow display identifier and series selector display identifier. Each of the
        // last three becomes an empty field when its id is null.
        String phaseTemplateBegin = PHASE_TEMPLATE_BEGIN + COMMA_DELIMITER
            + phaseTemplate.getName() + COMMA_DELIMITER
            + phaseTemplate.getPhaseState() + COMMA_DELIMITER
            + ((phaseTemplate.getPhaseWorkflowId() !=
                    null)
                   ? IdentityFactory
                   .getDisplayIdentifier(phaseTemplate.getPhaseWorkflowId())
                   .toString()
                   : "") + COMMA_DELIMITER
            + ((phaseTemplate.getGateWorkflowId() !=
                    null)
                   ? IdentityFactory
                   .getDisplayIdentifier(phaseTemplate.getGateWorkflowId())
                   .toString()
                   : "") + COMMA_DELIMITER + ((phaseTemplate.getSeriesSelector() !=
                                                   null)
                                                  ? IdentityFactory.
                                                  getDisplayIdentifier(phaseTemplate.
                getSeriesSelector()).toString()
                                                  : "") + NEW_LINE;

        return phaseTemplateBegin;
    }

    private static String stringPhaseSuccessionBegin(LifeCycleTemplate lifeCycleTemplate,
            PhaseTemplate phaseTemplate, PhaseTemplate nextPhaseTemplate,
            PhaseSuccession phaseSuccession)
    {
        String lifeCycleTemplateName = lifeCycleTemplate.getName();
        String phaseState =
            phaseTemplate.getPhaseState().toString();
        String nextPhaseState =
            nextPhaseTemplate.getPhaseState().toString();
        String nextPhaseName =
            phaseSuccession.getName().toString();

        // Fields in order are the tag, escaped template name, source phase state, target phase
        // state and succession name. The phases are named by state rather than by phase name.
        String phaseSuccessionBegin = PHASE_SUCCESSION_BEGIN + COMMA_DELIMITER
            + replaceSpecialCharacters(lifeCycleTemplateName) + COMMA_DELIMITER
            + phaseState + COMMA_DELIMITER + nextPhaseState
            + COMMA_DELIMITER + phaseSuccession.getName() //for instance the succession name is "NEXT"
            + NEW_LINE;

        return phaseSuccessionBegin;
    }

    private static String stringCriterion(Criterion criterion)
    {
        // Writes the tag, the criterion's assertion and its satisfied flag.
        String criterionString = CRITERION + COMMA_DELIMITER
            + criterion.getAssertion() + COMMA_DELIMITER
            + criterion.isSatisfied() + NEW_LINE;
        return criterionString;
    }

    private static String stringWTAclEntry(Role role,
                                           Enumeration permissions)
    {
        // Writes one line per permission of the role. For example, a role holding two permissions
        // gives two WTAclEntry lines, and an empty enumeration returns "", so nothing is appended.
        String wtAclEntry = "";
        while(permissions.hasMoreElements())
        {
            wtAclEntry += WT_ACL_ENTRY + COMMA_DELIMITER + role.toString()
                + COMMA_DELIMITER
                + ((AccessPermission)permissions.nextElement()).toString()
                + NEW_LINE;
        }
        return wtAclEntry;
    }

    private static String stringRoleHolder(Role role,
                                           WTPrincipalReference member)
    {
        // A null member leaves the last field empty, as in "RoleHolder,<role>,". getAllSuccessors
        // uses this to record a role that has no principals.
        String roleHolder = ROLE_HOLDER + COMMA_DELIMITER + role.toString()
            + COMMA_DELIMITER + ((member !=
                                      null)
                                     ? member.getName()
                                     : "") + NEW_LINE;
        return roleHolder;
    }

    private static String stringActorRoleHolder(Role role,
                                                ActorRole actorRole)
    {
        String actorRoleHolder = ACTOR_ROLE_HOLDER + COMMA_DELIMITER
            + role.toString() + COMMA_DELIMITER + actorRole.toString()
            + NEW_LINE;
        return actorRoleHolder;
    }

    private static String stringIndirectRoleHolder(Role cHRole,
                                                   Role rHRole)
    {
        String indirectRole = INDIRECT_ROLE_HOLDER + COMMA_DELIMITER
            + cHRole.toString() + COMMA_DELIMITER + rHRole.toString()
            + NEW_LINE;
        return indirectRole;
    }

    private static PhaseTemplate getInitialPhase(LifeCycleManaged lcmObject)
        throws LifeCycleException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Enter getInitialPhase:"
                                    + IdentityFactory.getDisplayIdentity(lcmObject));
        }
        // Resolves the object's template reference and delegates to the template overload.
        PhaseTemplate phase =
            getInitialPhase((LifeCycleTemplate)lcmObject.getLifeCycleTemplate()
                            .getObject());
        if(logger.isDebugEnabled())
        {
            logger.debug("Exit getInitialPhase:" + phase.getName());
        }
        return phase;
    }

    private static PhaseTemplate getInitialPhase(LifeCycleTemplate lcTemplate)
        throws LifeCycleException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Enter getInitialPhase:" + lcTemplate.getName());
        }
        PhaseTemplate result = null;
        // The initial phase is the phase template the life cycle template refers to directly
        // through its phase template id; no phases are searched.
        PhaseTemplate initialPhaseTemplate =
            (PhaseTemplate)lcTemplate.getPhaseTemplateId().getObject();

        result = initialPhaseTemplate;
        if(logger.isDebugEnabled())
        {
            logger.debug("Exit getIntialPhase " + result.getName());
        }

        return result;
    }

    private static PhaseTemplate getSuccessorPhase(PhaseTemplate phase)
        throws WTException
    {
        PhaseTemplate retval = null;

        // With false the query returns the PhaseSuccession link objects themselves, as the cast
        // below relies on.
        QueryResult phases =
            PersistenceServerHelper.manager.expand(phase,
                                                   "successor",
                                                   PhaseSuccession.class,
                                                   false);
        if(logger.isDebugEnabled())
        {
            logger.debug("getSuccessor:found " + phases.size()
                                    + " PhaseTemplate OBJECTS");
        }

        PhaseSuccession succession = null;

        // Returns the target (role B) phase of the first succession named NEXT, or null when there
        // is none.
        while(phases.hasMoreElements())
        {
            succession = (PhaseSuccession)phases.nextElement();
            if(succession.getName().equals(Transition.NEXT))
            {
                retval =
                    (PhaseTemplate)succession.getRoleBObject();
                break;
            }
        }
        return retval;
    }

    /**
     * An existing path is returned without checking whether it is a directory. A missing path is
     * created with mkdirs only when createMissingDirectory is true. Otherwise, or when creation
     * fails, a LifeCycleException carrying the path is thrown.
     */
    private static File verifyDirectoryExists(String directoryPath,
            boolean createMissingDirectory)
        throws LifeCycleException
    {
        boolean isDirectoryCreated = false;
        File theDirectory = new File(directoryPath);
        if(!theDirectory.exists())
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(directoryPath + " does not exist.");
            }
            if(createMissingDirectory)
            {
                isDirectoryCreated = theDirectory.mkdirs();
            }
            if(!isDirectoryCreated)
            {
                Object[] msgArgs =
                { directoryPath };
                throw new LifeCycleException(RESOURCE,
                                             "136",
                                             msgArgs);
            }
        }
        return theDirectory;
    }

    protected static void getAllSuccessors(LifeCycleTemplate lcTemplate,
                                           PhaseTemplate phaseTemplate,
                                           StringBuffer phaseTemplateBegin,
                                           StringBuffer linksString)
        throws WTException
    {
        // Writes this phase's block into phaseTemplateBegin and its outgoing succession lines into
        // linksString, then recurses into its NEXT successor. The recursion depth equals the
        // number of phases on the NEXT chain.
        phaseTemplateBegin.append(stringPhaseTemplate(phaseTemplate));
        PhaseTemplate next = null;

        //RoleHolder - using Role infromation
        Enumeration roles = phaseTemplate.getRoles();
        Role role = null;
        while(roles.hasMoreElements())
        {
            role = (Role)roles.nextElement();
            // Each role first gets a RoleHolder line with an empty member, then one RoleHolder
            // line per principal, then its actor role and indirect role lines.
            phaseTemplateBegin.append(
                LifeCycleExportImportHandler.stringRoleHolder(role,
                                                              null));
            Enumeration principalRefs =
                phaseTemplate.getPrincipals(role);
            while(principalRefs.hasMoreElements())
            {
                WTPrincipalReference principal =
                    (WTPrincipalReference)principalRefs.nextElement();
                phaseTemplateBegin.append(LifeCycleExportImportHandler.
                                          stringRoleHolder(role,
                                                           principal));
            }
            //ActorRoleHolder - using ActorRole Information
            Enumeration actorRoles = phaseTemplate.getActorRoleTarget(role);
            while(actorRoles.hasMoreElements())
            {
                ActorRole actorRole = (ActorRole)actorRoles.nextElement();
                phaseTemplateBegin.append(LifeCycleExportImportHandler.
                                          stringActorRoleHolder(role,
                                                                actorRole));
            }
            //IndirectRoleHolder - using Indirect Role Information
            Enumeration indirectRoles = phaseTemplate.getRoleTarget(role);
            while(indirectRoles.hasMoreElements())
            {
                Role rHRole = (Role)indirectRoles.nextElement();
                phaseTemplateBegin.append(LifeCycleExportImportHandler.
                                          stringIndirectRoleHolder(role,
                                                                   rHRole));
            }
        }

        //WTAclEntry - using AdhocAclLink and AdhocAclSpec Objects
        QueryResult adHocAclLinks =
            PersistenceServerHelper.manager.expand(phaseTemplate,
                                                   "aclSpec",
                                                   AdHocAclLink.class,
                                                   true);
        if(logger.isDebugEnabled())
        {
            logger.debug("Found " + adHocAclLinks.size()
                                    + " AdHocAclSpec Objects");
        }
        // This query passes true, so it returns the AdHocAclSpec objects at the other end of the
        // links rather than the links. Each role in a spec yields its WTAclEntry lines.
        while(adHocAclLinks.hasMoreElements())
        {
            AdHocAclSpec adHocAclSpec =
                (AdHocAclSpec)adHocAclLinks.nextElement();
            Enumeration rolePermissions = adHocAclSpec.getRoles();
            while(rolePermissions.hasMoreElements())
            {
                role = (Role)rolePermissions.nextElement();
                phaseTemplateBegin.append(LifeCycleExportImportHandler.
                                          stringWTAclEntry(role,
                        adHocAclSpec.getRolePermissions(role)));
            }
        }
        //Criterion
        QueryResult criteria =
            PersistenceServerHelper.manager.expand(phaseTemplate,
                                                   "criteria",
                                                   DefaultCriterion.class,
                                                   true);
        if(logger.isDebugEnabled())
        {
            logger.debug("Found " + criteria.size() + " Criterion Objects");
        }

        // Each criterion linked to the phase adds one Criterion line.
        while(criteria.hasMoreElements())
        {
            phaseTemplateBegin.append(LifeCycleExportImportHandler.
                                      stringCriterion((Criterion)criteria.
                                              nextElement()));
        }

        // The phase block is closed before successions are examined, so the recursive call appends
        // the next phase's block after this end marker.
        phaseTemplateBegin.append(PHASE_TEMPLATE_END + NEW_LINE);

        QueryResult phaseSuccession =
            PersistenceServerHelper.manager.expand(phaseTemplate,
                "successor",
                PhaseSuccession.class,
                false);
        PhaseSuccession succession = null;

        if(logger.isDebugEnabled())
        {
            logger.debug("Found " + phaseSuccession.size()
                                    + " Succession Objects");
        }

        PhaseTemplate nextPhase = null;

        // Every succession, whatever its name, produces a link line, but only a NEXT succession is
        // chosen to continue the walk.
        while(phaseSuccession.hasMoreElements())
        {
            succession = (PhaseSuccession)phaseSuccession.nextElement();
            PhaseTemplate pTemplate =
                (PhaseTemplate)succession.getRoleBObject();
            //instead of printing or writing this line we store it in linksString temporarily
            //which we used to print the links at last, for readabilty.
            linksString.append(LifeCycleExportImportHandler.
                               stringPhaseSuccessionBegin(lcTemplate,
                    phaseTemplate,
                    pTemplate,
                    succession));
            linksString.toString();
            if(
                    succession
                    .getName()
                    .equals(Transition
                            .NEXT))
            {
                // If several successions are named NEXT, the last one read is the one followed.
                nextPhase = pTemplate;
            }
        }

        // The walk stops at a phase with no NEXT succession, which ends the template's phase
        // blocks.
        if(nextPhase != null)
        {
            getAllSuccessors(lcTemplate,
                             nextPhase,
                             phaseTemplateBegin,
                             linksString);
        }
    }

    private static String replaceSpecialCharacters(String name)
    {
        if(name != null)
        {
            name = name.replaceAll("@",
                                   "\\\\@"); //replacing in java we had to write escape characters
            name = name.replaceAll("#",
                                   "\\\\#");
            name = name.replaceAll("\r\n",
                                   "@");
            name = name.replace('\r',
                                '@');
            name = name.replace('\n',
                                '@');
            name = name.replace(',',
                                '#');
        }
        return name;
    }
}
