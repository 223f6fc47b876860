package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import wt.facade.cli.CommandDefinition;
import wt.facade.cli.CommandOption;
import wt.method.RemoteMethodServer;
import wt.session.SessionHelper;
import wt.util.WTException;

public final class SCMClientHelper {

	private static final String USER = "u";
	private static final String PASSWORD = "p";

	private SCMClientHelper() {
	}

	public static void authenticate(CommandDefinition definition) throws WTException {
		String user = getOptionValue(USER, definition);
		if (user != null && user.length() > 0) {
			RemoteMethodServer.getDefault().setUserName(user);
			RemoteMethodServer.getDefault().setPassword(getOptionValue(PASSWORD, definition));
		}
		getSessionUser();
	}

	public static String getOptionValue(String shortName, CommandDefinition definition) {
		CommandOption option = definition.getOptions().get(shortName);
		if (option == null || !option.isPresent() || option.getArgValues() == null || option.getArgValues().length == 0)
			return null;
		return option.getArgValues()[0];
	}

	public static String getSessionUser() throws CommandException {
		try {
			return SessionHelper.manager.getPrincipal().getName();
		}
		catch (WTException e) {
			throw new CommandException(e);
		}
	}
}
