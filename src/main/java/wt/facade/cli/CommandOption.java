package wt.facade.cli;

import java.io.Serializable;

import wt.util.WTMessage;

public class CommandOption implements Serializable {

	static final long serialVersionUID = 1;

	private final String shortName;
	private final String longName;
	private final boolean required;
	private final boolean hasArg;
	private final boolean argValueRequired;
	private final String description;
	private final String rbName;
	private final String[] mutexOptions;
	private String[] argValues;
	private boolean present;

	public CommandOption(String shortName, String longName, boolean required, boolean hasArg, boolean argValueRequired,
			String description, String rbName, String[] mutexOptions) {
		this.shortName = shortName;
		this.longName = longName;
		this.required = required;
		this.hasArg = hasArg;
		this.argValueRequired = argValueRequired;
		this.description = description;
		this.rbName = rbName;
		this.mutexOptions = mutexOptions;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean hasArg() {
		return hasArg;
	}

	public boolean isArgValueRequired() {
		return argValueRequired;
	}

	public String getDescription() {
		return (rbName == null || rbName.isEmpty()) ? description : WTMessage.getLocalizedMessage(rbName, description, null);
	}

	public String[] getMutexOptions() {
		return mutexOptions;
	}

	public String[] getArgValues() {
		return argValues;
	}

	public void setArgValues(String[] argValues) {
		this.argValues = argValues;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	@Override
	public String toString() {
		return "-" + shortName + "|--" + longName;
	}
}
