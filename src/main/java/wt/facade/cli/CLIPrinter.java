/*
 * Prints command-line help text to a PrintStream. With no command set, it lists the command names
 * known to the factory for the lookup key. With a command set, it prints a usage line built from
 * the options in the command's definition, then an options table, and optionally an example line.
 * Required options appear bare, optional ones in brackets, and each mutually exclusive group once,
 * in a single bracket joined by "|".
 */
package wt.facade.cli;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CLIPrinter implements CommandPrinter {

	protected static final String SPACE = " ";

	protected static final String TAB = "\t";

	private Command cmd;

	private PrintStream stream;
	private String lookupKey;

	public CLIPrinter(Command cmd, String lookupKey, PrintStream stream) {
		setCmd(cmd);
		setStream(stream);
		setLookupKey(lookupKey);
	}

	public void printUsage() {
		if (getCmd() == null) {
			printDefaultUsage();
		} else {
			printCommandUsage();
			printOptions();
		}
	}

	protected void printDefaultUsage() {
		// Creates a new CommandFactory on each call, which reads the properties file again; names
		// come in HashMap key-set order, so the order is not fixed.
		CommandFactory factory = new CommandFactory(getLookupKey());
		Set commands = factory.getCommandNames();
		getStream().println("Usage:");
		String command;
		Iterator iterator = commands.iterator();
		while (iterator.hasNext()) {
			command = (String) iterator.next();
			getStream().print(SPACE + command);
			// The bar goes only between names, so names a and b print as " a | b", with no
			// trailing bar and no final newline.
			if (iterator.hasNext()) {
				getStream().print(" |");
			}

		}
	}

	public void printUsage(boolean showExample) {
		if (getCmd() == null) {
			// With no command nothing is printed, unlike printUsage(), which falls back to the
			// command list.
			return;
		}
		printUsage();
		if (showExample) {
			printExample();
		}
	}

	protected void printExample() {
		HashMap options = getCmd().getDefinition().getOptions();
		getStream().println();
		getStream().println("Example:");
		getStream().print(TAB + this.getCmd().getDefinition().getName());
		CommandOption option;
		for (Iterator i = options.values().iterator(); i.hasNext();) {
			option = (CommandOption) i.next();
			if (option.hasArg()) {
				// Only options that take an argument and have a value list appear, each with its
				// first value; for example, short name f with values {"a","b"} prints " -f a".
				if (option.getArgValues() != null) {
					getStream().print(SPACE + "-" + option.getShortName() + SPACE + option.getArgValues()[0]);
				}
			}

		}
		getStream().println();
	}

	protected void printCommandUsage() {
		getStream().println("Usage:");
		getStream().print(TAB + this.getCmd().getDefinition().getName());
		Iterator iterator = this.getCmd().getDefinition().getOptions().values().iterator();
		CommandOption option;
		ArrayList meList = new ArrayList();
		while (iterator.hasNext()) {
			option = (CommandOption) iterator.next();

			/**
			 * If the option is already visited, then skip it
			 */
			if (meList.contains(option.getShortName())) {
				continue;
			}
			/**
			 * Check if there are any mutually exclusive options
			 */
			if ((option.getMutexOptions() != null) && (option.getMutexOptions().length > 0)) {
				// Records the partners' short names so that later iterations skip them; this
				// option is printed only by showMEOptionHelp, and its required flag is ignored.
				addToMeOptions(meList, option.getMutexOptions());
				showMEOptionHelp(option);
				continue;
			} else if (option.isRequired()) {
				getStream().print(SPACE + "-" + option.getShortName());
				if (option.hasArg()) {
					getStream().print(SPACE + "<" + option.getLongName() + ">");
				}
			} else if (!option.isRequired()) {
				getStream().print(SPACE + "[-" + option.getShortName());
				if (option.hasArg()) {
					getStream().print(SPACE + "<" + option.getLongName() + ">");
				}
				getStream().print("]");
			}
		}
	}

	protected void showMEOptionHelp(CommandOption option) {
		getStream().print(SPACE + "[-" + option.getShortName());
		for (int i = 0; i < option.getMutexOptions().length; i++) {
			getStream().print(SPACE + "|-" + option.getMutexOptions()[i]);
			if (option.hasArg()) {
				getStream().print(SPACE + "<" + option.getLongName() + ">");
			}
		}
		getStream().print("]");
	}

	protected void addToMeOptions(ArrayList<String> meList, String options[]) {
		for (int i = 0; i < options.length; i++) {
			// Duplicates are kept, since meList is only ever queried with contains.
			meList.add(options[i]);
		}
	}

	protected void printOptions() {
		getStream().println("");
		Iterator iterator = this.getCmd().getDefinition().getOptions().values().iterator();
		CommandOption option;
		// The header appears only when the command has at least one option, but the blank line
		// before it is always printed.
		if (iterator.hasNext()) {
			getStream().println("Options:");
		}
		String shortOption, desc;
		while (iterator.hasNext()) {
			option = (CommandOption) iterator.next();
			shortOption = TAB + "-" + option.getShortName() + SPACE + "|" + SPACE + "--" + option.getLongName();
			desc = option.getDescription();
			// Pads the flag column to 30 characters and the description to 40.
			getStream().println(String.format("%-30s %-40s", shortOption, desc));
		}
	}

	public void printUsage(PrintStream stream, Command command) {
		// The new stream replaces the field, so later calls keep writing to it.
		setStream(stream);
		if (command == null) {
			printDefaultUsage();

			return;
		}
		printCommandUsage();
		printOptions();
	}

	public Command getCmd() {
		return cmd;
	}

	public void setCmd(Command cmd) {
		this.cmd = cmd;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public PrintStream getStream() {
		return stream;
	}

	public void setStream(PrintStream stream) {
		this.stream = stream;
	}
}
