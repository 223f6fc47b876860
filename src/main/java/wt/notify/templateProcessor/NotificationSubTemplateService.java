package wt.notify.templateProcessor;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NotificationSubTemplateService {

	private static final Logger logger = LogR.getLogger("wt.notify.TemplateProcessor");

	private final Properties env;
	private final Locale locale;
	private final OutputStream out;

	public NotificationSubTemplateService(Properties env, Locale locale, OutputStream out) {
		this.env = env;
		this.locale = locale;
		this.out = out;
	}

	public void processTemplate(TemplateProcessorState state) throws WTException {
		BasicNotificationTemplateProcessor processor = new BasicNotificationTemplateProcessor();
		try {
			processor.setState(state);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		HTMLTemplate template = findTemplate(state.getContextClassName(), state.getContextAction());
		template.process(out, processor);
	}

	private HTMLTemplate findTemplate(String className, String action) throws WTException {
		WTException notFound = null;
		for (String name = className; name != null; name = superclassName(name)) {
			HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill(name.replace('.', '/') + "/" + action));
			try {
				template.init(locale);
				if (logger.isDebugEnabled()) {
					logger.debug("NotificationSubTemplateService: " + template.getResourceName() + " " + env);
				}
				return template;
			}
			catch (WTException e) {
				if (notFound == null) {
					notFound = e;
				}
			}
		}
		throw (notFound != null) ? notFound : new WTException("No subtemplate " + action + " for " + className);
	}

	private static String superclassName(String className) {
		try {
			Class superclass = Class.forName(className).getSuperclass();
			return (superclass == null) ? null : superclass.getName();
		}
		catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
