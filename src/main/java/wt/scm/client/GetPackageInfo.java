/*
 * Implements the "packageInfo" command. After authentication it either lists every package as a
 * name/number/description table (--list), or prints one package's summary and delivery table
 * (--detail, which needs --packageName). Output goes to stdout, or to a UTF-8 file given with
 * --outputFile. validatePath creates that file before either branch runs, so execute records
 * beforehand whether the file already existed and removes a file it created if no mode was chosen.
 * Every exception becomes a CommandException carrying the caught exception's localized message.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.jaxb.DeliveryInfo;
import com.ptc.windchill.bac.jaxb.PackageInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.CommandPrinter;
import wt.facade.cli.OptionsAttribute;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * This class specifies the package name, number, description and information 
 * regarding the package's deliveries and their corresponding iterations.
 * 
 */
@CommandAttribute(description = "get information about the package and its deliveries", name = "packageInfo", optionsAttribute = {
		@OptionsAttribute(longName = "help", 
						  shortName = "h", 
						  description="HELP_OPTION_DESCRIPTION", 
						  hasArg = true, 
						  isArgValueRequired = false, 
						  isRequired = false,
						  rbName = "wt.facade.cli.WncCMDRB"),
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
		@OptionsAttribute(longName = "packageName", 
				          shortName = "n", 
				          description = "PACKAGE_NAME", 
				          hasArg = true, 
				          isArgValueRequired = true, 
				          isRequired = false,
				          rbName = "wt.scm.client.SCMClientResource"),
		@OptionsAttribute(longName = "outputFile", 
						  shortName = "o", 
						  description = "OUTPUT_FILE", 
						  hasArg = true, 
						  isArgValueRequired = true, 
						  isRequired = false,
						  rbName = "wt.scm.client.SCMClientResource"),
		@OptionsAttribute(longName = "allIterations", 
						  shortName = "a", 
						  description = "ALL_ITERATIONS", 
						  hasArg = false, 
						  isArgValueRequired = false, 
						  isRequired = false,
						  rbName = "wt.scm.client.SCMClientResource"),
		@OptionsAttribute(longName = "list", 
						  shortName = "l", 
						  description = "LIST", 
						  hasArg = false, 
						  isArgValueRequired = false, 
						  isRequired = false,
						  rbName = "wt.scm.client.SCMClientResource",
						  mutexOptions="d:n:a"),
		@OptionsAttribute(longName = "detail", 
						  shortName = "d", 
						  description = "DETAIL", 
						  hasArg = false, 
						  isArgValueRequired = false, 
						  isRequired = false,
						  rbName = "wt.scm.client.SCMClientResource",
						  mutexOptions="l")
})

public class GetPackageInfo extends AbstractBACCommand {
	
	public GetPackageInfo(){
		// Used by showUsage when printing the three usage forms.
		COMMAND_NAME = "packageInfo";
	}
	
	@Override
	public void prepareCommand(Object obj) throws Exception {
	}

	@Override
	public Logger getLogger() {
		// Callers asking this command for a log4j Logger receive null.
		return null;
	}

	@Override
	public Object execute() throws CommandException {
		try {
			// Authentication happens before any option is read or any file is touched.
			SCMClientHelper.authenticate(definition);
			String packageName = SCMClientHelper.getOptionValue("n",
					definition);
			String outputFile = SCMClientHelper.getOptionValue("o",
					definition);
			// All three are presence-only flags; the annotation makes -l exclusive with -d, -n and
			// -a, and -d exclusive with -l.
			boolean allIterations = ((CommandOption) definition.getOptions()
					.get("a")).isPresent();
			boolean list = ((CommandOption) definition.getOptions().get("l"))
					.isPresent();
			boolean detail = ((CommandOption) definition.getOptions().get("d"))
					.isPresent();
			// Must be computed before validatePath, because validatePath creates a missing file;
			// after that call the file would always appear to exist.
			boolean outputFileExisted = outputFile != null && new File(outputFile).exists();
			validatePath(outputFile);
			// got to printing the details
			if (list) {
					// List mode uses only the output file, and any package name or iteration flag
					// plays no part.
					printAllPackages(outputFile);
			} else if (detail) {
				// --packageName is optional in the annotation but mandatory for detail mode, so
				// this check supplies the rule at run time.
				if (packageName == null)
					throw new WTException(SCMClientResource.class.getName(),
							"PACKAGE_NAME_MANDATORY_FOR_DETAILS", null);
				printDetails(packageName, allIterations, outputFile);
			} else {
				// When neither --list nor --detail is given, the file that validatePath may just
				// have created is removed. A file that already existed at that path before the
				// command ran is left in place.
				if (outputFile != null && !outputFileExisted) { // case where both list and detail arguments are
										  // missing
					File f = new File(outputFile);
					if (f.exists()) {
						f.delete(); // deleting the file just created since neither list nor detail
									  // argument is provided.
					}
				}
				// The error is raised whether or not an output file was given, and the catch below
				// rewraps it.
				throw new WTException(SCMClientResource.class.getName(),
						"PROVIDE_LIST_OR_DETAIL_OPTION", null); // show an error
			}
		} catch (Exception e) {
			// Unlike the export command, this uses the caught exception's own message rather than
			// that of its root cause.
			throw new CommandException(e.getLocalizedMessage());
		}
		return null;
	}
	
	private void validatePath(String outputfilePath)throws WTException{
		// A null path means output goes to stdout, so nothing needs to be checked or created.
		if(outputfilePath == null)
			return;
		// Only a bare name with no separator is anchored to the working directory, so "out.txt"
		// becomes user.dir + separator + "out.txt"; a path that contains a separator is used as
		// given.
		if(!outputfilePath.contains(File.separator))
			outputfilePath = System.getProperty("user.dir")+File.separator+outputfilePath;
		
		File fd = new File(outputfilePath);
		if(!fd.exists()){
			try {
				// Creates an empty file, which stays in place if a later check or the command
				// itself fails. A failure, for example a missing parent directory, surfaces as a
				// CommandException.
				fd.createNewFile();
			} catch (IOException e) {
				throw new CommandException(e.getLocalizedMessage());
			}
		}
					
		// An existing directory at this path is rejected with INVALID_OUTPUT_FILE.
		if(!fd.isFile())
			throw new WTException(SCMClientResource.class.getName(),"INVALID_OUTPUT_FILE",new Object[] { outputfilePath });
		// Write permission is checked on the parent directory, and the error message reports that
		// directory's absolute path.
		if(!fd.getParentFile().canWrite()){
			throw new WTException(SCMClientResource.class.getName(), "NO_WRITE_PERMISSION_ON_FILE", new Object[] {fd.getParentFile().getAbsolutePath()});
		}
	}

	private void printDetails(String packageName, boolean allIterations, String outputFile) throws WTException
	{
		List<String> listDetails = new ArrayList<String>();
		// The list returned for the name may hold several PackageInfo entries (allIterations asks
		// for more than the latest), and an empty list means the package is unknown.
		List<PackageInfo> packageInfoList = BACHelper.service.getPackageInfo(packageName, allIterations);
		//send an error if package was not found
		if(packageInfoList.isEmpty()){
			throw new WTException(SCMClientResource.class.getName(),	"PACKAGE_NOT_FOUND", new Object[] { packageName });
		}
		// Package-wide fields such as description and criteria come from the first entry only.
		PackageInfo info1 = packageInfoList.get(0);
		StringBuilder lines = new StringBuilder();
		lines.append("Package Summary");
		lines.append("\n_____________________________________________________________");
		lines.append("\nName : "+ packageName);
		lines.append("\nDescription : "+(info1.getDescription() == null ? "" : info1.getDescription()));
		// The criteria are printed through string concatenation, so this is the BACSpec's toString
		// form, or "null".
		lines.append("\nCriteria : "+ info1.getBacSpec());
		lines.append("\n_____________________________________________________________");
		lines.append("\n\nExported files \n");
		// The column widths are 10, 15, 30, 10, 70, 50 and 200. Format padding never truncates, so
		// a long value pushes the following columns to the right.
		lines.append(String.format("%-10s%-15s%-30s%-10s%-70s%-50s%-200s", "VERSION", "EXPORT ID", "TARGET SYSTEM NAME", "STATUS", "FILTER", "PACKAGE FILE NAME", "DOWNLOAD URL"));
		// Each PackageInfo contributes one row per delivery in its map, so a package with two
		// iterations and three deliveries each prints six rows.
		for (PackageInfo info : packageInfoList) {
			Map<?, ?> deliveryMap = info.getDeliveryNumberInfoMap();
			for (Map.Entry<?, ?> deliveryEntry : deliveryMap.entrySet()){
				lines.append("\n");
				DeliveryInfo deliveryInfoObj = (DeliveryInfo) deliveryEntry.getValue();
				// The version column joins version and iteration, e.g. A and 3 give "A.3". The
				// file-name column is built locally as name_target_number.zip, e.g. pkgA, T1 and 5
				// give pkgA_T1_5.zip.
				lines.append(String.format("%-10s%-15s%-30s%-10s%-70s%-50s%-200s", 
												info.getVersion() + "." + info.getIteration(),
												deliveryInfoObj.getDeliveryNumber(),
												deliveryInfoObj.getTarget(),
												deliveryInfoObj.getStatus(),
												deliveryInfoObj.getFilter(),
												packageName+"_"+deliveryInfoObj.getTarget()+"_"+deliveryInfoObj.getDeliveryNumber()+".zip",
												deliveryInfoObj.getDownloadURL()));
			}
		}
		
		String output = lines.toString();
		// With an output file, the table goes only to the file and the console shows the file's
		// absolute path.
		if (outputFile != null) {
			writeToFile(output, outputFile);
			String outpath = new File(outputFile).getAbsolutePath();
			System.out.println(WTMessage.getLocalizedMessage(
					SCMClientResource.class.getName(), "OUTPUT_FILE_GENERATED",
					new Object[] { outpath }));
		} else {
			System.out.println(output);
		}
	}

	private void printAllPackages(String outputFile) throws WTException{
		List<String> listPackages = new ArrayList<String>();
		List<PackageInfo> allPkgList = BACHelper.service.getAllPackages();
		// With no packages, only the localized message is printed and nothing is written, so an
		// output file created by validatePath is left empty.
		if (allPkgList.size() == 0) {
			System.out.println(WTMessage.getLocalizedMessage(
					SCMClientResource.class.getName(), "NO_PACKAGE_FOUND", null));
			return;
		}
		StringBuffer lines = new StringBuffer();
		// The column widths are 50, 20 and 100, in the same unpadded-overflow style as the detail
		// table.
		lines.append(String.format("%-50s%-20s%-100s", "NAME", "NUMBER", "DESCRIPTION"));

		for (PackageInfo info : allPkgList) {

			lines.append("\n");
			// Sample format
			// "Package Name", "Package Number" , "Package Description"
			lines.append(String.format("%-50s%-20s%-100s",info.getPackageName(),info.getPackageNumber(),info.getDescription()));
		}

		String output = lines.toString();
		if (outputFile != null) {
			writeToFile(output, outputFile);
			String outpath = new File(outputFile).getAbsolutePath();
			System.out.println(WTMessage.getLocalizedMessage(
					SCMClientResource.class.getName(), "OUTPUT_FILE_GENERATED",
					new Object[] { outpath }));
		} else {
			System.out.println(output);
		}
	}

	private void writeToFile(String contents, String fileName) throws WTException{
		Writer writer = null;

		try {
			// FileOutputStream truncates an existing file, so earlier contents are replaced; the
			// text is encoded as UTF-8.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "UTF-8"));
			writer.write(contents);
		} catch (IOException ex) {
			throw new WTException(ex);
		} finally {
			// Closing in finally flushes the BufferedWriter; a failure while closing is also
			// rethrown as a WTException.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception ex) {
				throw new WTException(ex);
			}
		}
	}

	// Empty, because both modes print their results inside execute.
	@Override
	public void showOutput(Object arg0) {
		
	}

	@Override
	public void showUsage(CommandPrinter arg0) throws CommandException {
		// Prints one usage form for each mode, plus the help-only form, before the list of
		// registered options.
		System.out.println("Usage: \n");
		System.out.println(String.format("\t%s",COMMAND_NAME + " [--list] [--user <user>] [--password <password>] [--outputFile <outputFile>] [--help]"));
		System.out.println(String.format("\t%s",COMMAND_NAME + " [--detail] [--user <user>] [--password <password>] [--packageName <packageName>] [--allIterations <All Iterations>] [--outputFile <outputFile>] [--help]"));
		System.out.println(String.format("\t%s",COMMAND_NAME+" [--help]"));
		printOptions();
	}
	
	private void printOptions() {
		System.out.println("");
		Iterator optionsiter = this.getDefinition().getOptions()
				.values().iterator();
		if(optionsiter.hasNext()){
			// The "Options:" header appears only when at least one option is registered; each row
			// then uses the same 30/100 padded layout as the export command.
			System.out.println("Options:");
		}
		while (optionsiter.hasNext()) {
			CommandOption option = (CommandOption) optionsiter.next();
			String left = "\t-" + option.getShortName() + " | --"
					+ option.getLongName();
			String right = option.getDescription();
			System.out.println(String.format("%-30s %-100s", left, right));
		}
	}
}
