package wt.facade.cli;

import java.util.Arrays;

/**
 * Stand-in for the host's command shell that runs the commands of wt/facade/cli/cli.properties (under
 * wt.codebase.location): the first argument is the key of a command list there, the second the command name, the
 * rest its options. The command is parsed, validated (its usage is printed when that fails), executed and its output
 * shown by CRCommandProcessor; the exit code is 1 when it fails or its usage is printed.
 */
public final class CommandShell {

	private CommandShell() {
	}

	public static void main(String[] args) {
		int status = 0;
		try {
			if (args.length < 2) {
				System.err.println("usage: " + CommandShell.class.getName() + " <command list key> <command> [options]");
				status = 1;
			}
			else {
				CRCommandProcessor processor = new CRCommandProcessor(args[0]);
				Command command = processor.processCommand(Arrays.copyOfRange(args, 1, args.length));
				processor.showOutput(command, processor.executeCommand(command));
				if (!command.validate()) {
					status = 1;
				}
			}
		}
		catch (Exception e) {
			System.err.println(e.getLocalizedMessage());
			status = 1;
		}
		System.exit(status);
	}
}
