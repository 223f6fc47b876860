/*
 * Command "newpackage": after authenticating, it creates a package from the required -n name and
 * the optional -d description in the container given by WTContainerHelper.getExchangeRef(), then
 * logs the new package's name and number. Execute returns null and showOutput is empty, so the log
 * line is the only report of success. Any exception, including a failed login, is rethrown as a
 * CommandException with the original as its cause, so the stack trace survives.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.BACPackage;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.OptionsAttribute;
import wt.inf.container.WTContainerHelper;

@CommandAttribute(description = "Create/update a BACPackage", name = "newpackage", optionsAttribute = {
	@OptionsAttribute(longName = "help", shortName = "h", hasArg = true, description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(longName = "user", shortName = "u", hasArg = true, description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "password", shortName = "p", hasArg = true, description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "name", shortName = "n", hasArg = true, description = "PACKAGE_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = true),
	@OptionsAttribute(longName = "description", shortName = "d", hasArg = true, description = "PACKAGE_DESCRIPTION", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false) })
public class CreatePackage extends AbstractCommand {

	private static final long	serialVersionUID	= 1L;
	private String				user;
	private static CRLogger		logger				= CRLogger.getInstance();

	/** default c'tor */

	public CreatePackage() {
		super();
		// Set after super() so the field matches the name in the @CommandAttribute annotation.
		COMMAND_NAME = "newpackage";
	}

	@Override
	public void prepareCommand(Object dtaObject) throws Exception {

	}

	@Override
	public Object execute() throws CommandException

	{
		BACPackage bacp = null;
		Object output = null;
		try {

			SCMClientHelper.authenticate(definition);

			// The description option is not required, so whatever getOptionValue returns for an
			// absent -d is passed straight to createPackage.
			bacp = BACHelper.service.createPackage(SCMClientHelper.getOptionValue("n", definition), SCMClientHelper.getOptionValue("d", definition), WTContainerHelper.getExchangeRef(), null);

			// Goes to the CRLogger at info level rather than System.out, so whether it is seen
			// depends on the logger setup.
			logger.info("Package Created.\nPackage Name : " + bacp.getName() + "\n" + "Package Number : " + bacp.getNumber());
			return output;
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}

	@Override
	public Logger getLogger() {
		return null;
	}

	@Override
	public void showOutput(Object outputObject) {

	}

}
