package wt.help;

import java.awt.Component;

public class NFHelpContext extends HelpContext
{
	public NFHelpContext(Component owner, HelpSystem helpSystem, String context) {
		super(helpSystem, context);
		addComponentHelp(owner, null);
	}
}
