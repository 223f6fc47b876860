/*
 * Command "addmembers": after authenticating, it looks up a package by the value of the required
 * -n option and asks the BAC service to add members to it. A missing package becomes a
 * WTException, and every failure, including that one, leaves execute as a CommandException with
 * the original exception as its cause. On success execute returns null and showOutput prints
 * nothing, so no output appears. It extends AbstractCommand directly, so AbstractBACCommand's
 * usage override does not apply here.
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
import wt.util.WTException;

@CommandAttribute(description = "Create/update a BACPackage", name = "addmembers", optionsAttribute = {
	@OptionsAttribute(longName = "help", shortName = "h", hasArg = true, description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(longName = "user", shortName = "u", hasArg = true, description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "password", shortName = "p", hasArg = true, description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "package", shortName = "n", hasArg = true, description = "PACKAGE_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = true)																													})
public class AddMembers extends AbstractCommand {

	private static final long	serialVersionUID	= 1L;
	private String				user;
	private static CRLogger		logger				= CRLogger.getInstance();

	/** default c'tor */

	public AddMembers() {
		super();
		COMMAND_NAME = "addmembers";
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

			// Runs before the lookup, so a failed login ends the command before any package
			// service call.
			SCMClientHelper.authenticate(definition);

			String PackageName = SCMClientHelper.getOptionValue("n", definition);
			bacp = BACHelper.service.findPackage(PackageName, null);
			// A null result means no package has that name; the resource key PACKAGE_NOT_FOUND
			// carries the name into the message.
			if (bacp == null) {
				throw new WTException(SCMClientResource.class.getName(), "PACKAGE_NOT_FOUND", new Object[] { PackageName });
			}
			BACHelper.service.addMembers(bacp);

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
