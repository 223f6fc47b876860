/*
 * Runs an "import" command-line action. It authenticates, reads the command options, checks the
 * optional output directory and XSL mapping file, and passes the delivery location and a fixed
 * container path to BACClientReceivedDelivery.executeActions. The options come from the inherited
 * definition. Authentication in execute happens before any option is read or checked. Once the
 * import finishes, showOutput logs one success message for each entry in the returned list.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;
import wt.util.WTMessage;

@CommandAttribute(
    name = "import",
    description = "Import Command",
    optionsAttribute = {
        @OptionsAttribute(
            shortName = "h",
            longName = "help",
            description = "HELP_OPTION_DESCRIPTION",
            hasArg = false,
            isArgValueRequired = false,
            isRequired = false,
            rbName = "wt.facade.cli.WncCMDRB"
        ),
        @OptionsAttribute(
            shortName = "u",
            longName = "user",
            description = "USER_NAME_OPTION_DESCRIPTION",
            hasArg = true,
            isArgValueRequired = true,
            isRequired = false,
            rbName = "wt.facade.cli.WncCMDRB"
        ),
        @OptionsAttribute(
            shortName = "p",
            longName = "password",
            description = "USER_PWD",
            hasArg = true,
            isArgValueRequired = true,
            isRequired = false,
            rbName = "wt.scm.client.SCMClientResource"
        ),
        @OptionsAttribute(
            shortName = "f",
            longName = "fileLocation",
            description = "RD_LOCATION_OPTION_DESCRIPTION",
            hasArg = true,
            isArgValueRequired = true,
            isRequired = true,
            rbName = "com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"
        ),
        @OptionsAttribute(
            shortName = "s",
            longName = "saveResolutions",
            description = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION",
            hasArg = false,
            isArgValueRequired = false,
            isRequired = false,
            rbName = "com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"
        ),
        @OptionsAttribute(
            shortName = "d",
            longName = "defaultResolutions",
            description = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION",
            hasArg = false,
            isArgValueRequired = false,
            isRequired = false,
            rbName = "com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"
        ),
        @OptionsAttribute(
            shortName = "r",
            longName = "reuseResolutions",
            description = "USE_SAVED_RESOLUTIONS_DESCRIPTION",
            hasArg = false,
            isArgValueRequired = false,
            isRequired = false,
            rbName = "com.ptc.windchill.rd.cli.ReceivedDeliveryCLIRB"
        ),
        @OptionsAttribute(
                shortName = "o",
                longName = "outputDirectory",
                description = "OUTPUT_DIR_FOR_IMPORT_LOG",
                hasArg = true,
                isArgValueRequired = true,
                isRequired = false,
                rbName = "wt.scm.client.SCMClientResource"
            ),
        @OptionsAttribute(
                shortName = "m",
                longName = "mapFile",
                description = "MAPPING_XSL_FILE_PATH",
                hasArg = true,
                isArgValueRequired = true,
                isRequired = false,
                rbName = "wt.scm.client.SCMClientResource"
            )
    }
)
public class SCMImportCommand extends AbstractBACCommand {

    // Fixed container path returned by getContainerPath, so every import run targets this
    // container whatever options are given.
    private static String CONTAINERPATH = "wt.inf.container.ExchangeContainer=Site";
    private CRLogger logger = CRLogger.getInstance();

    // Sets the inherited COMMAND_NAME to the same name that the CommandAttribute annotation
    // declares.
    public SCMImportCommand() {
        COMMAND_NAME = "import";
    }

    // Does nothing here, because all option reading and validation happens inside execute.
    @Override
    public void prepareCommand(Object objCommandData) throws Exception {
    }

    // Any authentication failure is rethrown as a CommandException carrying only its localized
    // message. The output directory and mapping file are both checked before executeActions is
    // called, so a bad path stops the command before any import work begins. The returned object
    // is what showOutput later receives.
    @Override
    public Object execute() throws CommandException {
        try {
            SCMClientHelper.authenticate(definition);
        } catch (Exception e) {
            throw new CommandException(e.getLocalizedMessage());
        }
        HashMap<String, Boolean> importMap = populateImportMap();
        String user = SCMClientHelper.getOptionValue("u", definition);
        // An empty -u value counts as missing, so the session user is used both when the option is
        // absent and when it is blank.
        if(user == null || user.isEmpty()) {
            user = SCMClientHelper.getSessionUser();
        }
        // The chosen user name is handed to MethodServerAccess, so the import runs under that user
        // and not necessarily under the one who authenticated.
        BACClientReceivedDelivery bacClientRD = new BACClientReceivedDelivery(new MethodServerAccess(user));
        bacClientRD.setOutputDirectory(getOutputDirectory());
        bacClientRD.setMappingFilePath(getMappingFilePath());
        return bacClientRD
            .executeActions(
                getLocation(),
                getContainerPath(),
                importMap);
    }

    // When -o is given and non-empty, it must name an existing directory. For example, a path that
    // points to a regular file fails isDirectory and throws INVALID_OUTPUT_DIR_PATH. When -o is
    // absent or empty, the JVM working directory from user.dir is used instead.
    private String getOutputDirectory() throws CommandException {
        String outputDir = null;
        outputDir = SCMClientHelper.getOptionValue("o", definition);
        if (outputDir != null && !outputDir.isEmpty()) {
            File output = new File(outputDir);
            if (!output.isDirectory()) {
                throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_OUTPUT_DIR_PATH", new Object[] {outputDir}));
            } else {
                if (!output.exists()) {
                    throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_OUTPUT_DIR_PATH", new Object[] {outputDir}));
                }
            }
        } else {
            outputDir = System.getProperty("user.dir");
        }
        return outputDir;
    }

    // Returns null when -m is absent, and the caller passes that null to setMappingFilePath. Any
    // other value must exist on disk and pass validateXSL, otherwise a CommandException is thrown.
    private String getMappingFilePath() throws CommandException {
        String xslFilePath = null;
        xslFilePath = SCMClientHelper.getOptionValue("m", definition);
        if (xslFilePath != null) {
            File mappingFile = new File(xslFilePath);
            if (!mappingFile.exists()) {
                throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_FILE_PATH", new Object[] {xslFilePath}));
            } else {
                //Now validating to check if it is a XSL file
                validateXSL(mappingFile);
            }
        }
        return xslFilePath;
    }

    // Accepts a file only when its name ends in ".xsl" and its second line contains
    // "xsl:stylesheet". The suffix check is case-sensitive, so "map.XSL" is rejected. A missing
    // file is reported as INVALID_FILE_PATH using the bare file name, not the full path.
    private void validateXSL(File xslFile) throws CommandException {
        BufferedReader reader = null;
        String fileName = xslFile.getName();
        String line = null;

        try {
            if (fileName.endsWith(".xsl")) {
                // The file is read with the platform default charset, which only matters if the
                // second line holds non-ASCII bytes ahead of the marker.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(xslFile)));
                // the stylesheet element is expected on the second line
                reader.readLine();
                // Consider a file whose first line is an XML declaration and whose second line
                // opens xsl:stylesheet: it passes. A file that puts the stylesheet element on the
                // first line fails, and so does a one-line file, because its second readLine
                // returns null.
                line = reader.readLine();
                reader.close();
                if (line == null || !line.contains("xsl:stylesheet"))
                    throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_XSL_FILE", new Object[] {fileName}));
            } else {
                throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_XSL_FILE", new Object[] {fileName}));
            }
        } catch (FileNotFoundException e) {
            throw new CommandException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "INVALID_FILE_PATH", new Object[] {fileName}));
        } catch (IOException e) {
            //ignore the exception
        }
    }

    // The result must be an ArrayList, or the cast throws ClassCastException. A null or empty list
    // logs nothing. Each entry is logged as a RD_IMPORT_SUCCESSFUL message, with the entry as the
    // single format argument.
    @Override
    public void showOutput(Object objResultData) {

        ArrayList processedResult = (ArrayList) objResultData;

        if (processedResult != null && processedResult.size() > 0) {
            for (int i = 0; i < processedResult.size(); i++) {
                logger.info(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "RD_IMPORT_SUCCESSFUL", new Object[] {processedResult.get(i)}));
            }
        }
    }

    // Exposes the log4j logger that sits behind the shared CRLogger instance, which is also the
    // logger showOutput writes to.
    @Override
    public Logger getLogger() {
        return logger.getLogger();
    }

    // Builds the resolution flags from whether the no-argument options -d, -r and -s are present.
    // needContextMapping is never set to true here.
    private HashMap<String, Boolean> populateImportMap() {

        boolean useDefaultResolution = false;
        boolean useSavedResolution = false;
        boolean saveResolution = false;
        boolean needContextMapping = false;

        HashMap<String, Boolean> importMap = new HashMap<String, Boolean>();

        //Create the RDImportMap
        if (((CommandOption) definition.getOptions().get("d")).isPresent()) {
            useDefaultResolution = true;

        }

        if (((CommandOption) definition.getOptions().get("r")).isPresent()) {
            useSavedResolution = true;
        }

        if (((CommandOption) definition.getOptions().get("s")).isPresent()) {
            saveResolution = true;
        }
        
        if (((CommandOption) definition.getOptions().get("s")).isPresent()) {
            saveResolution = true;
        }
        
        // All four keys are always put, so the map reaches executeActions with explicit false
        // values and no missing entries.
        importMap.put("useDefaultResolution", useDefaultResolution);
        importMap.put("useSavedResolution", useSavedResolution);
        importMap.put("saveResolution", saveResolution);
        importMap.put("needContextMapping", needContextMapping);

        return importMap;
    }

    private String getLocation() {

        // Takes only the first argument value of -f. The annotation marks -f as required and as
        // needing a value.
        String location = ((CommandOption) definition.getOptions().get("f")).getArgValues()[0];
        return location;
    }

    private String getContainerPath() throws CommandException {

        // Ignores all options and always returns the same constant path.
        return CONTAINERPATH;
    }
}
