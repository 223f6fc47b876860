/*
 * Turns an argument array into a configured Command and runs it. The first argument names the
 * command, which is looked up in a CommandFactory built for the factory key. The remaining
 * arguments go to a Parser, GetOptParser by default, which fills in the command's options.
 * executeCommand validates the command and then either prints its usage to standard output or
 * returns the result of execute.
 */
package wt.facade.cli;

import com.ptc.core.command.common.CommandException;

import java.lang.reflect.InvocationTargetException;

public final class CRCommandProcessor implements CommandProcessor {
	private CommandFactory factory;
	private Parser parser = null;
	private static final CRLogger logger = CRLogger.getInstance();
	private static final String CMD_MESSAGE_RESOURCE = WncCMDRB.class.getName();
	private CommandPrinter printer = null;
	private String lookupKey;

	public CRCommandProcessor(Parser parser, String factoryKey) {
		this.parser = parser;
		this.lookupKey = factoryKey;
		this.factory = new CommandFactory(lookupKey);
	}

	public CRCommandProcessor(String factoryKey) {
		this.parser = new GetOptParser();
		this.lookupKey = factoryKey;
		this.factory = new CommandFactory(lookupKey);
	}

	public Command processCommand(String[] args) throws CommandValidationException {
		Command command = null;
		String strCommand = "";
		// Null or empty input yields null rather than an exception.
		if (args == null || args.length == 0) {
			return null;
		}
		String name = args[0];
		String[] commandTail = getCommandParams(args);
		Exception le = null;
		try {
			command = factory.getCommand(name);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
				| IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures while creating the command are rethrown as
			// CommandValidationException, with the original kept as the cause.
			CommandValidationException cve = new CommandValidationException(e.toString());
			cve.initCause(e);
			throw cve;
		}
		// The factory returns null for an unknown name, which is reported with the localized
		// INVALID_COMMAND message.
		if (command == null) {
			Object args1[] = {name};
			String msg = logger.getMessage(CMD_MESSAGE_RESOURCE, "INVALID_COMMAND", args1);
			throw new CommandValidationException(msg);
		}
		parser.parse(commandTail, command);
		return command;
	}

	private String[] getCommandParams(String[] args) {
		if (args.length == 0) {
			return null;
		}
		// Copies everything after the command name; for example, {"list","-a","x"} gives
		// {"-a","x"}, and a lone name gives an empty array.
		String[] parameters = new String[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			parameters[i - 1] = args[i];
		}
		return parameters;
	}

	public Object executeCommand(Command command) throws CommandException {

		Object obj = null;
		if (command != null) {

			printer = new CLIPrinter(command, this.lookupKey, System.out);
			if (!command.validate()) {
				// A command that fails validation prints its usage, and null is returned.
				command.showUsage(printer);
			} else {

				obj = command.execute();
			}
		}
		return obj;
	}

	public void showOutput(Command command, Object obj) {
		command.showOutput(obj);

	}

	public CommandFactory getFactory() {
		return factory;
	}

}
