package wt.facade.cli;

import java.util.HashMap;

import com.ptc.core.command.common.CommandException;

public interface Command {

	CommandDefinition getDefinition();

	void setOptions(HashMap<String, CommandOption> options);

	boolean validate();

	void showUsage(CommandPrinter printer) throws CommandException;

	Object execute() throws CommandException;

	void showOutput(Object output);
}
