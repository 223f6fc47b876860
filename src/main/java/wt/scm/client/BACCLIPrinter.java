/*
 * Prints the usage synopsis as "Usage:" and then a tab-indented line holding the command name
 * followed by each option. Required options print as " --name <name>" and optional ones in
 * brackets, e.g. " [--user <user>]". The "<...>" part appears only when the option takes an
 * argument.
 */
package wt.scm.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.facade.cli.CLIPrinter;
import wt.facade.cli.CommandOption;

public class BACCLIPrinter extends CLIPrinter {

	public BACCLIPrinter(CLIPrinter cliPrinter) {

		super(cliPrinter.getCmd(), cliPrinter.getLookupKey(), cliPrinter.getStream());
	}

	@Override
	protected void printCommandUsage() {

		this.getStream().println("Usage:");
		this.getStream().print("\t" + this.getCmd().getDefinition().getName());

		Iterator optionsIt = this.getCmd().getDefinition().getOptions().values().iterator();

		// Short names checked at the top of the loop; any option listed here is skipped entirely.
		ArrayList<String> aleradyProcessShortOptions = new ArrayList<String>();

		while (optionsIt.hasNext()) {
			CommandOption tmpOption = (CommandOption) optionsIt.next();
			if (aleradyProcessShortOptions.contains(tmpOption.getShortName())) {
				continue;
			}
			// mutually exclusive options are printed together, only once
			if ((tmpOption.getMutexOptions() != null) && (tmpOption.getMutexOptions().length > 0)) {
				addToMeOptions(aleradyProcessShortOptions, tmpOption.getMutexOptions());
				this.showMEOptionHelp(tmpOption);
				continue;
			}
			if (tmpOption.isRequired()) {

				this.getStream().print(" " + "--" + tmpOption.getLongName());
				if (tmpOption.hasArg()) {
					this.getStream().print(" " + "<" + tmpOption.getLongName() + ">");
				}
			} else if (!tmpOption.isRequired()) {
				this.getStream().print(" [" + "--" + tmpOption.getLongName());
				if (tmpOption.hasArg()) {
					this.getStream().print(" " + "<" + tmpOption.getLongName() + ">");
				}
				// No newline ends the synopsis, so whatever prints next continues on the same
				// line.
				this.getStream().print("]");
			}
		}
	}
}
