package wt.facade.cli;

import java.io.Serializable;
import java.util.HashMap;

public class CommandDefinition implements Serializable {

	static final long serialVersionUID = 1;

	private final String name;
	private final HashMap<String, CommandOption> options;

	public CommandDefinition(String name, HashMap<String, CommandOption> options) {
		this.name = name;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public HashMap<String, CommandOption> getOptions() {
		return options;
	}

	public String getCommandDefinition() {
		StringBuilder definition = new StringBuilder();
		for (CommandOption option : options.values()) {
			definition.append(option.getShortName());
			if (option.hasArg()) {
				definition.append(option.isArgValueRequired() ? ":" : "::");
			}
		}
		return definition.toString();
	}
}
