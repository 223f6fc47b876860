package wt.facade.cli;

import java.util.HashMap;
import java.util.List;

public interface CompositeCommand extends Command {

	void setIndividualCommands(List<Command> commands);

	void populateCompositeOptions(HashMap<String, CommandOption> options);
}
