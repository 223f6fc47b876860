package wt.help;

import java.awt.Component;
import java.beans.PropertyVetoException;

public class NFHelpContext extends HelpContext
{
	public NFHelpContext(Component owner, HelpSystem helpSystem, String context) throws PropertyVetoException {
		super(helpSystem, context);
		addComponentHelp(owner, null);
	}
}
