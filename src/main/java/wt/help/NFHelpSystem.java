package wt.help;

import java.applet.AppletContext;
import java.beans.PropertyVetoException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NFHelpSystem implements HelpSystem
{
	private final String helpPackage;
	private final AppletContext appletContext;
	private final URL codeBase;
	private final String target;
	private final ResourceBundle helpResource;

	public NFHelpSystem(String helpPackage, AppletContext appletContext, URL codeBase, String target, ResourceBundle helpResource) throws PropertyVetoException {
		this.helpPackage = helpPackage;
		this.appletContext = appletContext;
		this.codeBase = codeBase;
		this.target = target;
		this.helpResource = helpResource;
	}

	public void showHelp(String context) {
		String key = "Help/" + helpPackage + "/" + context;
		String topic;
		try {
			topic = helpResource.getString(key);
		}
		catch (MissingResourceException e) {
			topic = key;
		}
		try {
			URL url = new URL(codeBase, "wt/helpfiles/" + topic + ".html");
			if (appletContext != null) {
				appletContext.showDocument(url, target);
			}
		}
		catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
