/*
 * Command "displayRepository": execute authenticates and returns the local repository from the BAC
 * service, and showOutput, given that object, prints a header row of localized GUID and HOST_NAME
 * labels followed by the repository's guid and last known domain. Both rows use left-aligned
 * columns of 60 and 50 characters.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.bac.BACHelper;

import org.apache.log4j.Logger;

import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandAttribute;
import wt.facade.cli.OptionsAttribute;
import wt.ufid.Repository;
import wt.util.WTMessage;

@CommandAttribute(description = "Display the name and the guid of the target system", name = "displayRepository", optionsAttribute = {
	@OptionsAttribute(longName = "help", shortName = "h", hasArg = false, description = "HELP_OPTION_DESCRIPTION", isArgValueRequired = false, isRequired = false, rbName = "wt.facade.cli.WncCMDRB"),
	@OptionsAttribute(longName = "user", shortName = "u", hasArg = true, description = "USER_NAME", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false),
	@OptionsAttribute(longName = "password", shortName = "p", hasArg = true, description = "USER_PWD", rbName = "wt.scm.client.SCMClientResource", isArgValueRequired = true, isRequired = false) })
public class DisplayRepository extends AbstractBACCommand {

	private static final long		serialVersionUID	= 1L;
	private static final CRLogger	logger				= CRLogger.getInstance();

	/**
	 * ctor. by default
	 */
	public DisplayRepository() {
		super();
		COMMAND_NAME = "displayRepository";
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

			Repository repository = null;
			repository = BACHelper.service.getLocalRepository();
			// Returned rather than printed, so display happens only when showOutput receives this
			// object; a null repository makes showOutput print nothing.
			return repository;
		} catch (Exception e) {

			throw new CommandException(e.getLocalizedMessage());
		}

	}

	@Override
	public void showOutput(Object outputObject) {
		if (outputObject != null) {
			Repository repository = (Repository) outputObject;

			// The %n inside the format plus println's own line end leaves a blank line under the
			// header; values longer than 60 characters are not cut, so they push the second column
			// to the right.
			System.out.println(String.format("%-60s%-50s%n", WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "GUID"),
					WTMessage.getLocalizedMessage(SCMClientResource.class.getName(), "HOST_NAME")));

			// No trailing newline is written after the values.
			System.out.format("%-60s%-50s", repository.getGuid(), repository.getLastKnownDomain());
		}
	}
}
