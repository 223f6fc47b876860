package wt.facade.cli;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.facade.cli.WncCMDRB")
public final class WncCMDRB extends WTListResourceBundle {

	//@formatter:off
	@RBEntry("{0} is not a valid command")
	public static final String INVALID_COMMAND = "INVALID_COMMAND";

	@RBEntry("Option -{0} does not accept an argument")
	public static final String OPTION_NOT_ACCEPT_ARGUMENT = "OPTION_NOT_ACCEPT_ARGUMENT";

	@RBEntry("No argument was provided for option -{0}")
	public static final String ARGUMENT_NOT_PROVIDED = "ARGUMENT_NOT_PROVIDED";

	@RBEntry("The argument of option -{0} is missing")
	public static final String ARGUMENT_IS_MISSING = "ARGUMENT_IS_MISSING";

	@RBEntry("-{0} is not a valid option")
	public static final String INVALID_OPTION = "INVALID_OPTION";

	@RBEntry("The method server cannot be reached")
	public static final String SERVER_NOT_ACCESSIBLE = "SERVER_NOT_ACCESSIBLE";

	@RBEntry("The user name is not valid")
	public static final String INVALID_USER_NAME = "INVALID_USER_NAME";

	@RBEntry("Shows the usage of the command")
	public static final String HELP_OPTION_DESCRIPTION = "HELP_OPTION_DESCRIPTION";

	@RBEntry("Name of the user running the command")
	public static final String USER_NAME_OPTION_DESCRIPTION = "USER_NAME_OPTION_DESCRIPTION";
	//@formatter:on
}
