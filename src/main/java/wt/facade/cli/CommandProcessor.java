package wt.facade.cli;

import com.ptc.core.command.common.CommandException;

public interface CommandProcessor {

	Command processCommand(String[] args) throws CommandValidationException;

	Object executeCommand(Command command) throws CommandException;

	void showOutput(Command command, Object output);
}
