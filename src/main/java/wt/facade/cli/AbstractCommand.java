package wt.facade.cli;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.ptc.core.command.common.CommandException;

public abstract class AbstractCommand implements Command, Serializable {

	static final long serialVersionUID = 1;

	protected String COMMAND_NAME;

	protected CommandDefinition definition;

	public CommandDefinition getDefinition() {
		if (definition == null) {
			definition = new CommandDefinition(getCommandName(), new HashMap<String, CommandOption>());
		}
		return definition;
	}

	public void setOptions(HashMap<String, CommandOption> options) {
		definition = new CommandDefinition(getCommandName(), options);
	}

	private String getCommandName() {
		CommandAttribute attribute = getClass().getAnnotation(CommandAttribute.class);
		return (COMMAND_NAME != null || attribute == null) ? COMMAND_NAME : attribute.name();
	}

	public boolean validate() {
		HashMap<String, CommandOption> options = getDefinition().getOptions();
		for (CommandOption option : options.values()) {
			if (option.isRequired() && !option.isPresent()) {
				return false;
			}
			if (option.isPresent() && option.getMutexOptions() != null) {
				for (String mutex : option.getMutexOptions()) {
					CommandOption other = options.get(mutex);
					if (other != null && other != option && other.isPresent()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void showUsage(CommandPrinter printer) throws CommandException {
		printer.printUsage(true);
	}

	protected MethodServerAccess authenticate(String user) throws CommandException {
		return new MethodServerAccess(user);
	}

	public abstract void prepareCommand(Object dataObject) throws Exception;

	public abstract Logger getLogger();
}
