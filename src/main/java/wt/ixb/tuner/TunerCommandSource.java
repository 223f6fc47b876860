package wt.ixb.tuner;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

class TunerCommandSource
{
	private final List<TunerCommand> commands = new ArrayList<TunerCommand>();

	TunerCommandSource(IxbElement localMappings, IxbElement globalMappings) throws WTException
	{
		addCommands(localMappings);
		addCommands(globalMappings);
	}

	private void addCommands(IxbElement mappings) throws WTException
	{
		if (mappings == null)
			return;
		for (Enumeration e = mappings.getElements(); e.hasMoreElements();)
		{
			IxbElement el = (IxbElement) e.nextElement();
			if (!el.isTextElement())
				commands.add(new TunerCommand(el));
		}
	}

	int count()
	{
		return commands.size();
	}

	TunerCommand getCommand(int i)
	{
		return commands.get(i);
	}
}
