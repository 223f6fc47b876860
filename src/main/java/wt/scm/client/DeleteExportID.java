/*
 * Command "deleteExportID": after authenticating, it reads the required delivery number from -n
 * and the -f flag, asks the BAC service to delete that export ID with the force setting, and
 * prints the localized DELIVERY_DELETED message naming the number. It extends AbstractBACCommand,
 * so usage is printed in BACCLIPrinter's layout. Execute always returns null and showOutput does
 * nothing.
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

@CommandAttribute(description = "Delete a BACPackage", name = "deleteExportID", optionsAttribute = {
	@OptionsAttribute(longName = "help", shortName = "h", hasArg = false, description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(longName = "user", shortName = "u", hasArg = true, description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "password", shortName = "p", hasArg = true, description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "number", shortName = "n", hasArg = true, description = "BAC_DELIVERY_NUMBER", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = true),
	@OptionsAttribute(longName = "force", shortName = "f", hasArg = false, description = "FORCE_DELETION", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = false, isRequired = false) })
public class DeleteExportID extends AbstractBACCommand {

	private static CRLogger	logger	= CRLogger.getInstance();

	public DeleteExportID() {
		super();
		COMMAND_NAME = "deleteExportID";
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

			String delivery = SCMClientHelper.getOptionValue("n", definition);
			// -f is declared with hasArg false, so only its presence counts: "-f" given means
			// true, omitted means false.
			boolean force = ((CommandOption) definition.getOptions().get("f")).isPresent();
			BACHelper.service.deleteExportID(delivery, force);
			// Reached only when deleteExportID returned without throwing, so the message is never
			// printed for a failed deletion.
			System.out.println(WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "DELIVERY_DELETED", new Object[] { delivery }));
			return output;
		} catch (Exception e) {

			// Only the localized message is kept; the cause and its stack trace are dropped, and
			// the message may be null for exceptions that carry none.
			throw new CommandException(e.getLocalizedMessage());
		}
	}

	@Override
	public void showOutput(Object outputObject) {

	}
}
