package wt.facade.cli;

import com.ptc.core.command.common.CommandException;

public class CommandValidationException extends CommandException {

	static final long serialVersionUID = 1;

	public CommandValidationException(String msg) {
		super(msg);
	}
}
