/*
 * Builds a registry of commands from a properties file under the codebase location and then
 * creates configured Command instances by name. The constructor splits the entry for the factory
 * key into name/class pairs. It loads each class and stores its CommandAttribute data in a
 * container: the class, its options keyed by short name, and whether it is composite. getCommand
 * instantiates the class and gives it those options; for a composite, it first creates each listed
 * member with that member's own options. Any failure during loading surfaces as
 * ExceptionInInitializerError.
 */
package wt.facade.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import wt.util.WTProperties;

public class CommandFactory {
	/**
	 * Keyed by command name; classes without the annotation are left out.
	 */
	HashMap<String, CommandContainer> commands;
	private String CLI_PROPERTY_FILE = "cli.properties";
	/**
	 * Comma-separated list of name/class pairs read from cli.properties
	 * for the factory key
	 */
	private static String commandPairList = null;
	private Properties cliProperties = new Properties();

	public HashMap<String, CommandContainer> getCommands() {
		return commands;
	}

	CommandFactory(String factoryKey) {
		commands = new HashMap<String, CommandContainer>();
		try {
			/**
			 * Load up the cli.properties
			 * The file is located in ${wt.codebase.location}/wt/facade/cli/cli.properties
			 */

			String cliPropFilePath = getCliPropertiesFilePath();

			File propertyFileTest = new File(cliPropFilePath);
			// The catch below wraps this error again, so callers see an
			// ExceptionInInitializerError either way.
			if(!propertyFileTest.exists()) {
				throw new ExceptionInInitializerError("cli.properties not found.");
			}
			FileInputStream is = new FileInputStream(cliPropFilePath);

			try {
				cliProperties.load(is);
			} finally {
				// Closes the stream even when load fails.
				is.close();
			}


			/**
			 * Look up the command pairs declared for the factory key
			 */
			commandPairList = cliProperties.getProperty(factoryKey);
			// A missing or empty entry only writes to standard error and leaves the registry
			// empty, so getCommand then returns null for every name.
			if(commandPairList == null || commandPairList.isEmpty()) {
				System.err.println("No properties declared in wt.properties");
			} else {
				String[] strTemp = commandPairList.split(",");
				for (String strPair : strTemp) {
					// Each pair has the form "name/class"; for example, "list/a.b.ListCmd"
					// registers list for class a.b.ListCmd, and a pair without "/" throws
					// ArrayIndexOutOfBoundsException, which aborts the constructor.
					String[] strSubTemp = strPair.split("/");
					String strCmdName = strSubTemp[0].trim();
					String strImplClass = strSubTemp[1].trim();
					if(strCmdName == null || strCmdName.isEmpty() ||
							strImplClass == null || strImplClass.isEmpty()) {
						continue;
					} else {
						CommandContainer temp = processAnnotations(strCmdName, strImplClass);
						if(temp != null) {
							// A later pair with the same name replaces an earlier one.
							commands.put(strCmdName, temp);
						}
					}
				}
			}
		} catch (Throwable e) {
			System.err.println("Error initializing " + CommandFactory.class.getName());
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError( e );
		}
	}

	private String getCliPropertiesFilePath() throws IOException {
		WTProperties wtProperties = WTProperties.getLocalProperties();
		String WT_HOME = wtProperties.getProperty("wt.codebase.location");
		StringBuilder strPath = new StringBuilder().append(WT_HOME).append(File.separatorChar)
				.append("wt").append(File.separatorChar)
				.append("facade").append(File.separatorChar)
				.append("cli").append(File.separatorChar)
				.append(CLI_PROPERTY_FILE);

		return strPath.toString();
	}

	private CommandContainer processAnnotations(String cmdName, String implClass) throws ClassNotFoundException {
		// An unknown class throws ClassNotFoundException, which aborts the constructor.
		Class clazz = Class.forName(implClass);
		Annotation commmandAnnotation = clazz.getAnnotation(CommandAttribute.class);
		HashMap commandHash = new HashMap();
		if (commmandAnnotation instanceof CommandAttribute) {
			CommandAttribute commmandAttribute = (CommandAttribute) commmandAnnotation;
			String[] compositeCommands = commmandAttribute.composite();
			// The composite default is {""}, so an empty first entry marks a plain command.
			if(compositeCommands == null ||
					compositeCommands.length == 0 || compositeCommands[0].equals("")) {
				OptionsAttribute[] options = commmandAttribute.optionsAttribute();
				for (OptionsAttribute optionsAttribute : options) {
					// Options are keyed by short name, so when two share a short name only the
					// last is kept; mutex names are split on ":".
					commandHash.put(optionsAttribute.shortName(), new CommandOption(optionsAttribute.shortName(), optionsAttribute
							.longName(), optionsAttribute.isRequired(), optionsAttribute.hasArg(), optionsAttribute
									.isArgValueRequired(), optionsAttribute.description(), optionsAttribute.rbName(), tokenize(optionsAttribute
											.mutexOptions())));
				}
				return new CommandContainer(clazz, commandHash, false, compositeCommands);
			} else { //is Composite
				// A composite gets an empty option map here; its member names are kept for
				// getCommand.
				return new CommandContainer(clazz, commandHash, true, compositeCommands);
			}
		}
		// A class without CommandAttribute yields null and is not registered.
		return null;
	}

	public Command getCommand(String name) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
	SecurityException, IllegalArgumentException, InvocationTargetException {
		if (getCommands().size() < 1) {
			return null;
		}
		CommandContainer container = getCommands().get(name);
		if (container == null) {
			return null;
		}
		Command command = null;
		CommandContainer clazz = null;
		if(container.isComposite()) {

			//Create Composite Command
			//Check that all commands in composition are actually also registered
			String[] individualCommands =  container.getCompositeCommandArray();
			List<Command> commandList = new ArrayList<Command>();
			for (String ind : individualCommands) {
				// Every member must itself be registered; a single missing name makes the whole
				// lookup return null.
				if(!commands.containsKey(ind)) {
					System.err.println("The indivudual constituent command "+ind+" is not registered");
					return null;
				}
				clazz = getCommands().get(ind);

				// Each member is a new instance with its registered options; newInstance needs an
				// accessible no-argument constructor.
				Command indirectCommand = (Command) clazz.getClazz().newInstance();
				indirectCommand.setOptions(clazz.getCommandHash());
				commandList.add(indirectCommand);
			}

			// The composite class must implement CompositeCommand, or the casts below throw
			// ClassCastException.
			command=(Command) container.getClazz().newInstance();

			((CompositeCommand)command).setIndividualCommands(commandList);

			((CompositeCommand)command).populateCompositeOptions(container.getCommandHash());

		} else {
			command = (Command) container.getClazz().newInstance();
			command.setOptions(container.getCommandHash());
		}
		return command;
	}


	public Set<String> getCommandNames() {

		// Returns the map's live key set, not a copy.
		return commands.keySet();
	}

	/**
	 * Holds what the constructor read for one command; a new instance is built from it on each
	 * getCommand call.
	 */
	private class CommandContainer {
		private Class clazz;
		private HashMap<String, CommandOption> commandHash;
		private boolean isComposite;
		private String[] compositeCommands;

		public CommandContainer(Class clazz, HashMap<String, CommandOption> commandHash, boolean isComposite, String[] compositeCommands) {
			super();
			this.clazz = clazz;
			this.commandHash = commandHash;
			this.isComposite = isComposite;
			this.compositeCommands = compositeCommands;
		}
		public Class getClazz() {
			return clazz;
		}
		public HashMap<String, CommandOption> getCommandHash() {
			return commandHash;
		}
		public boolean isComposite() {
			return isComposite;
		}
		public String[] getCompositeCommandArray() {
			return compositeCommands;
		}
		@Override
		public String toString() {
			return "(" + clazz.toString() + ", " + commandHash.toString() + ")";
		}
	}
	private String[] tokenize(String str) {
		String[] mutexCommand = null;

		if(str != null && !str.isEmpty()) {
			// For example, "a:b" gives {"a","b"}, while null or empty input gives null.
			mutexCommand = str.split(":");
		}
		return mutexCommand;
	}
}
