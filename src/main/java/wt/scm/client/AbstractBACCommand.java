/*
 * Base for commands that take getLogger from the shared CRLogger and print usage in
 * BACCLIPrinter's layout; preparing, executing and showing output stay abstract for subclasses.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;

import org.apache.log4j.Logger;

import wt.facade.cli.AbstractCommand;
import wt.facade.cli.CLIPrinter;
import wt.facade.cli.CRLogger;
import wt.facade.cli.CommandPrinter;

public abstract class AbstractBACCommand extends AbstractCommand {

	CRLogger logger = CRLogger.getInstance();

	@Override
	public abstract void prepareCommand(Object dataObject) throws Exception;

	@Override
	public Logger getLogger() {
		return logger.getLogger();
	}

	@Override
	public abstract Object execute() throws CommandException;

	@Override
	public abstract void showOutput(Object outputObject);

	@Override
	public void showUsage(CommandPrinter cmdPrinter) throws CommandException {

		// The cast requires the framework to hand over a CLIPrinter; any other CommandPrinter type
		// fails here with ClassCastException.
		BACCLIPrinter bacCmdPrinter = new BACCLIPrinter((CLIPrinter) cmdPrinter);

		bacCmdPrinter.printUsage(System.out, this);
	}
}
