/*
 * Command "deletePackage": after authenticating, it reads the required package name from -n and
 * the -a flag, calls the BAC service's deletePackage, and prints one of two localized messages.
 * Which message appears follows the boolean the service returns, not the -a flag itself: true
 * prints ALL_ITERATIONS_OF_PACKAGE_DELETED and false prints LATEST_ITERATION_OF_PACKAGE_DELETED,
 * each with the name. Execute always returns null and showOutput does nothing.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.CommandOption;
import wt.facade.cli.OptionsAttribute;
import wt.util.WTMessage;

@CommandAttribute(description = "Delete a BACPackage", name = "deletePackage", optionsAttribute = {
	@OptionsAttribute(longName = "help", shortName = "h", hasArg = false, description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(longName = "user", shortName = "u", hasArg = true, description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "password", shortName = "p", hasArg = true, description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "name", shortName = "n", hasArg = true, description = "PACKAGE_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = true),
	@OptionsAttribute(longName = "all", shortName = "a", hasArg = false, description = "ALL_ITERATIONS", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = false, isRequired = false) })
public class DeletePackage extends AbstractBACCommand {

	private static CRLogger	logger	= CRLogger.getInstance();

	public DeletePackage() {
		super();
		COMMAND_NAME = "deletePackage";
	}

	@Override
	public void prepareCommand(Object dtaObject) throws Exception {

	}

	@Override
	public Logger getLogger() {
		return null;
	}

	@Override
	public Object execute() throws CommandException

	{
		Object output = null;
		try {
			SCMClientHelper.authenticate(definition);

			String packageName = SCMClientHelper.getOptionValue("n", definition);
			// A flag without an argument: present when "-a" appears on the command line, absent
			// otherwise; the option map is looked up here by short name.
			boolean all = ((CommandOption) definition.getOptions().get("a")).isPresent();
			boolean deleted = BACHelper.service.deletePackage(packageName, all);
			// Example: deletePackage("P1", false) returning true still prints the all-iterations
			// message, since only the returned value is tested.
			if (deleted) {
				System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "ALL_ITERATIONS_OF_PACKAGE_DELETED", new Object[] { packageName }));
			} else {
				System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "LATEST_ITERATION_OF_PACKAGE_DELETED", new Object[] { packageName }));
			}

			return output;
		} catch (Exception e) {

			// Wraps only the localized message, so the original exception and its stack trace are
			// not attached.
			throw new CommandException(e.getLocalizedMessage());
		}
	}

	@Override
	public void showOutput(Object outputObject) {

	}
}
