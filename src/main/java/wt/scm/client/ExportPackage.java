/*
 * Implements the "export" command-line command. execute authenticates with the credentials in the
 * command definition and reads the package name, target, output directory, flags and optional
 * modification time window. It then asks BACHelper.service either to write an HTML preview report
 * or to perform the export, and prints a localized message with the resulting path. The output
 * directory defaults to the working directory and must be an existing writable directory before
 * any service call is made. Any failure is unwrapped to its deepest cause and rethrown as a
 * CommandException carrying only that cause's message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACSpec;
import com.ptc.windchill.bac.CollectionCategory;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.OptionsAttribute;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * A command to export an existing package, or to generate a preview report of the export.
 */
@CommandAttribute(description = "Export a BACPackage", 
                  name = "export", 
                  optionsAttribute = { 
                                    @OptionsAttribute(longName = "help", 
                                                      shortName = "h", 
                                                      description="HELP_OPTION_DESCRIPTION", 
                                                      hasArg = false, 
                                                      isArgValueRequired = false, 
                                                      isRequired = false,
                                                      rbName = "wt.facade.cli.WncCMDRB") ,
                                    @OptionsAttribute(longName = "user", 
                                                      shortName = "u", 
                                                      description = "USER_NAME", 
                                                      hasArg = true, 
                                                      isArgValueRequired = true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),
                                    @OptionsAttribute(longName = "password", 
                                                      shortName = "p", 
                                                      description = "USER_PWD", 
                                                      hasArg = true, 
                                                      isArgValueRequired = true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),                                      
                                    @OptionsAttribute(longName = "name", 
                                                      shortName = "n", 
                                                      description = "PACKAGE_NAME",
                                                      hasArg = true,
                                                      isArgValueRequired = true,
                                                      isRequired = true,
                                                      rbName = "wt.scm.client.SCMClientResource"),
                                    @OptionsAttribute(longName = "description", 
                                                      shortName = "d", 
                                                      description = "PACKAGE_DESCRIPTION",
                                                      hasArg = true,
                                                      isArgValueRequired = true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),                                                      
                                    @OptionsAttribute(longName = "refresh", 
                                                      shortName = "r", 
                                                      description = "REFRESH_PACKAGE", 
                                                      hasArg = false, 
                                                      isArgValueRequired = false,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource",
                                                      mutexOptions ="s"),
                                    @OptionsAttribute(longName = "target", 
                                                      shortName = "t", 
                                                      description = "EXPORT_TARGET_FOR_DELIVERY", 
                                                      hasArg = true, 
                                                      isArgValueRequired = true,
                                                      isRequired = true,
                                                      rbName = "wt.scm.client.SCMClientResource"),                                                      
                                    @OptionsAttribute(longName = "outputdir", 
                                                      shortName = "o", 
                                                      description="OUTPUT_DIR", 
                                                      hasArg=true, 
                                                      isArgValueRequired=true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),                                                  
                                    @OptionsAttribute(longName = "objectType", 
                                                      shortName = "s", 
                                                      description = "OBJECT_TYPE", 
                                                      hasArg = true, 
                                                      isArgValueRequired = true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),
                                    @OptionsAttribute(longName = "previewOnly", 
                                                      shortName = "v", 
                                                      description = "PREVIEW_ONLY", 
                                                      hasArg = false, 
                                                      isArgValueRequired = false,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),  
                                    @OptionsAttribute(longName = "modificationBeginTime", 
                                                      shortName = "b", 
                                                      description="MODIFICATION_START_TIME", 
                                                      hasArg=true, 
                                                      isArgValueRequired=true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource"),
                                    @OptionsAttribute(longName = "modificationEndTime", 
                                                      shortName = "e", 
                                                      description="MODIFICATION_END_TIME", 
                                                      hasArg=true, 
                                                      isArgValueRequired=true,
                                                      isRequired = false,
                                                      rbName = "wt.scm.client.SCMClientResource") 
                                              })
public class ExportPackage extends AbstractBACCommand {

	// Static CRLogger obtained once for the class; no method shown here reads it.
	private static CRLogger logger = CRLogger.getInstance();

	public ExportPackage() {
		// showUsage prints this name in the usage line, and it matches the name given in
		// @CommandAttribute.
		COMMAND_NAME = "export";
	}
	
	// Left empty: every option is read inside execute instead.
	@Override
	public void prepareCommand(Object arg0) throws Exception {
		
	}

	@Override
	public Logger getLogger() {
		// Callers asking this command for a log4j Logger receive null.
		return null;
	}

	@Override
	public Object execute() throws CommandException {
		// Everything, including authentication, runs inside this try so that any failure reaches
		// the single catch at the end and leaves as a CommandException.
		try {
			//Authenticating and logging in with the credentials provided
			SCMClientHelper.authenticate(definition);
			// A null from getOptionValue is later treated as "option not given" for -o, -b and -e;
			// -n and -t are declared required in the annotation.
			String name = SCMClientHelper.getOptionValue("n",definition);
			String description = SCMClientHelper.getOptionValue("d",definition);
			String target = SCMClientHelper.getOptionValue("t",definition);
			String exportDir = SCMClientHelper.getOptionValue("o",definition);
			// The r and v flags carry no value, so only their presence is read; the cast relies on
			// the definition mapping each short name to a CommandOption.
			boolean refreshFlag = ((CommandOption) definition.getOptions().get("r")).isPresent();
			boolean previewOnly = ((CommandOption) definition.getOptions().get("v")).isPresent();
			String beginTimeString = SCMClientHelper.getOptionValue("b", definition);
			String endTimeString = SCMClientHelper.getOptionValue("e", definition);
			// bacSpecDef stays null when --refresh is set or -s is absent, and that null is passed
			// unchanged to both service calls; the annotation also declares r and s mutually
			// exclusive.
			BACSpec bacSpecDef = null;
			if (!refreshFlag) {
			    if (((CommandOption) definition.getOptions().get("s")).isPresent()) {
			        String typeString = SCMClientHelper.getOptionValue("s", definition);
			        try {
                        // The -s text is converted to a CollectionCategory, and an unrecognised
                        // value raises WTInvalidParameterException.
                        bacSpecDef = BACSpec.newBACSpec(CollectionCategory.toCollectionCategory(typeString));
                    }
                    catch (WTInvalidParameterException e) {
                        // The array of every known category is passed as the message parameters of
                        // INVALID_OBJECT_TYPE, so the error can show the accepted values.
                        CollectionCategory[] categoryArray = CollectionCategory.getCollectionCategorySet();
                        throw new WTException(SCMClientResource.class.getName(),
                        "INVALID_OBJECT_TYPE",
                        categoryArray);
                    }			         
			    }
			}
			//Processing output directory param
	        if(exportDir == null){
	        	// Without -o, the JVM working directory (the user.dir system property) becomes the
	        	// export directory.
	        	String currentDir = System.getProperty("user.dir");
	        	exportDir = currentDir;
	        }
	        // Runs before the dates are parsed and before any service call, so a bad directory
	        // fails the command even in preview mode.
	        validatePath(exportDir);
	        
	        /* Validate dates */
            SimpleDateFormat dateFormatObj = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            // Each bound stays null when its option is absent and is handed to the service as
            // null.
            Timestamp startTime = null; 
            Timestamp endTime = null;
            // Both values must match the pattern MM/dd/yyyy HH:mm:ss with a 24-hour clock. They
            // are parsed in the JVM default time zone, and SimpleDateFormat is lenient by default,
            // so an out-of-range field such as month 13 rolls over instead of failing.
            try {

                if (beginTimeString != null) {
                     // The parsed Date is reduced to epoch milliseconds and wrapped in a
                     // java.sql.Timestamp, the type the service methods take.
                     Date dateObj = (Date)dateFormatObj.parse(beginTimeString);
                     startTime = new java.sql.Timestamp(dateObj.getTime());
                }
                if (endTimeString != null) {
                     Date dateObj = (Date)dateFormatObj.parse(endTimeString);
                     endTime = new java.sql.Timestamp(dateObj.getTime());
                }
            } catch(Exception e) {
                // A parse failure in either value produces the same INVALID_DATE_FORMAT error,
                // without saying which option was wrong.
                throw new WTException(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(),
                        "INVALID_DATE_FORMAT", null));
            }
 
	        
			
			if (previewOnly)
			{
			    // The report path is outputdir + separator + name + "_preview.html"; for example,
			    // name pkgA with -o /tmp gives /tmp/pkgA_preview.html.
			    String reportFileLocation = exportDir+ File.separator+name+"_preview.html";
			    boolean allObjectsChecked = BACHelper.service.previewExport(name, description, target, reportFileLocation, bacSpecDef, refreshFlag,startTime, endTime);
			    // A false result adds the localized permission warning; the REPORT_GENERATED line
			    // is printed in both cases.
			    if (!allObjectsChecked)
                {
                    System.out.println(WTMessage.getLocalizedMessage(
                        SCMClientResource.class.getName(), "DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL", null));
                }
				System.out.println(WTMessage.getLocalizedMessage(
						SCMClientResource.class.getName(),
						"REPORT_GENERATED", new Object[] { reportFileLocation })); 
			}
			else
			{
				// export returns a URL string, and only the file-name part of its path is used for
				// the message below.
				String exportPath = BACHelper.service.export(name, description, target, refreshFlag, exportDir,bacSpecDef,startTime,endTime);
				// The URL path is split into a base name and an extension and rejoined under
				// exportDir. For example, a URL whose path ends in /x/pkgA_T1_5.zip with exportDir
				// /tmp prints /tmp/pkgA_T1_5.zip. A string that is not a valid URL raises
				// MalformedURLException, which the catch below handles.
				String outputFileName = FilenameUtils.getBaseName(new URL(exportPath).getPath());
			    String fileExt = FilenameUtils.getExtension(new URL(exportPath).getPath());			    
				String outpath = exportDir+File.separator+outputFileName+"."+fileExt;
				System.out.println(WTMessage.getLocalizedMessage(
				    SCMClientResource.class.getName(),
				    "EXPORTED_TO_DOWNLOAD_LOCATION", new Object[] { outpath }));  
			}
			
		} catch (Exception e) {
		    // The loop walks to the innermost cause so the user sees the root message instead of
		    // wrapper text; a WTException wrapping an IOException reports the IOException's
		    // message.
		    Throwable th = e;
		    while (th.getCause() != null) {
		        th = th.getCause();
		    }
			throw new CommandException(th.getLocalizedMessage());
		}
		// Always null on success, because all output is printed directly during execute and
		// showOutput does nothing.
		return null;
	}
	
   // The output path must be an existing, writable directory
   private void validatePath(String outputfilePath) throws WTException {
       
           File fd = new File(outputfilePath);

           // A missing path and an existing plain file produce the same INVALID_OUTPUT_DIR_PATH
           // error; write permission is tested only after the path is known to be a directory.
           if (!fd.exists() || !fd.isDirectory()) {
               throw new WTException(SCMClientResource.class.getName(),
                       "INVALID_OUTPUT_DIR_PATH", new Object[] { outputfilePath });
           }
           else if (!fd.canWrite()) {
               throw new WTException(SCMClientResource.class.getName(),
                       "NO_WRITE_PERMISSION_ON_FILE", new Object[] { outputfilePath });
           }

   }
	

	// Empty, because execute prints its results itself.
	@Override
	public void showOutput(Object obj) {
		
	}

	@Override
	public void showUsage(CommandPrinter arg0) throws CommandException {
		// The usage line is a fixed string; the options list printed after it comes from the
		// definition itself.
		System.out.println("Usage:");
		System.out
				.println("\t"
						+ COMMAND_NAME
						+ " [ --previewOnly] [--description <description>] [--user <user>] [--password <password>] [--target <target>] [--objectType <objectType>] [--refresh]  [--name <name>] [--outputdir <outputdir>] [--help]");
		printOptions();
	}

	private void printOptions() {
		System.out.println("");
		// The options are iterated in whatever order the definition's option map yields its
		// values.
		Iterator optionsiter = this.getDefinition().getOptions()
				.values().iterator();
		// The "Options:" header is printed only when at least one option is registered.
		if(optionsiter.hasNext()){
			System.out.println("Options:");
		}
		while (optionsiter.hasNext()) {
			CommandOption option = (CommandOption) optionsiter.next();
			// Each row is "\t-short | --long" padded to 30 characters, followed by the description
			// padded to 100; padding never truncates, so longer text shifts the row.
			String left = "\t-" + option.getShortName() + " | --"
					+ option.getLongName();
			String right = option.getDescription();
			System.out.println(String.format("%-30s %-100s", left, right));
		}
	}
	
}
