/*
 * Command "deleteRD": it authenticates, picks the user to act as, and has
 * BACClientReceivedDelivery delete the received delivery whose number comes from the required -n
 * option, through a MethodServerAccess built for that user. Only the authentication step sits in a
 * try block, so exceptions from the user lookup or the deletion leave execute unwrapped. Unlike
 * the other commands here, getLogger returns the shared CRLogger's logger rather than null.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.OptionsAttribute;

@CommandAttribute(description = "Delete received deliveries", name = "deleteRD", optionsAttribute = {
	@OptionsAttribute(shortName = "h", longName = "help", description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, hasArg = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(shortName = "u", longName = "user", description = "USER_NAME_OPTION_DESCRIPTION", isArgValueRequired = true, hasArg = true, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(shortName = "p", longName = "password", description = "USER_PWD", isArgValueRequired = true, hasArg = true, isRequired = false, rbName = "wt.scm.client.SCMClientResource"),
	@OptionsAttribute(shortName = "n", longName = "number", description = "RD_NUMBER_DESCRIPTION", isArgValueRequired = true, hasArg = true, isRequired = true, rbName = "wt.scm.client.SCMClientResource") })
public class DeleteReceivedDeliveries extends AbstractBACCommand {

	private static CRLogger	logger	= CRLogger.getInstance();

	public DeleteReceivedDeliveries() {

		super();
		COMMAND_NAME = "deleteRD";
	}

	@Override
	public void prepareCommand(Object dtaObject) throws Exception {

	}

	@Override
	public Logger getLogger() {
		return logger.getLogger();
	}

	@Override
	public Object execute() throws CommandException

	{
		Object output = null;

		try {

			SCMClientHelper.authenticate(definition);

		} catch (Exception e) {

			// Only the message survives; the cause is not attached to the CommandException.
			throw new CommandException(e.getLocalizedMessage());
		}

		// -u is optional; when it is absent or empty the session user is used instead, e.g. with
		// no -u given the delivery is deleted as the current session user.
		String authenthicatedUser = SCMClientHelper.getOptionValue("u", definition);

		if (authenthicatedUser == null || authenthicatedUser.isEmpty()) {
			authenthicatedUser = SCMClientHelper.getSessionUser();
		}

		String receivedDeliveryNumber = SCMClientHelper.getOptionValue("n", definition);

		new BACClientReceivedDelivery(new MethodServerAccess(authenthicatedUser)).deleteReceivedDelivery(receivedDeliveryNumber);

		return output;
	}

	@Override
	public void showOutput(Object outputObject) {

	}
}
