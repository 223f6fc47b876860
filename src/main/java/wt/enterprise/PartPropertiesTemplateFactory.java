/*
 * Finds and loads the HTML template for a requesting object by asking the application context
 * services for the "PartsProcessorTemplate" implementation registered for that object and template
 * name. TemplateName then turns that into a file path, which HTMLTemplate loads. The property
 * wt.enterprise.verbose switches on standard-output tracing of each step.
 */
package wt.enterprise;

import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class PartPropertiesTemplateFactory implements ApplicationContextChild {
	private static boolean VERBOSE;
	private static final String RESOURCE = "wt.enterprise.enterpriseResource";
	private static final String CLASSNAME = PartPropertiesTemplateFactory.class.getName();

	static {
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.enterprise.verbose", false);
		} catch (Throwable ex) {
			Object[] args = new Object[1];
			args[0] = CLASSNAME;
			System.err.println(WTMessage.getLocalizedMessage("wt.enterprise.enterpriseResource", enterpriseResource.ERROR_INITIALIZING, args));

			ex.printStackTrace(System.err);
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Starts as the default services context; setApplicationContext can replace it.
	 */
	private ApplicationContext applicationContext = ApplicationContextFactory.getDefaultApplicationContextServices();

	protected HTMLTemplate getHTMLTemplate(Object object, String name) throws WTException {
		if (VERBOSE) {
			System.out.println("Entering PartPropertiesTemplateFactory...");
			System.out.println("Entering getHTMLTemplate()...");
			System.out.println("requestor = " + object);
		}
		String templateFileResource = null;
		if (templateFileResource == null) {
			// The lookup is keyed by this factory, the requesting object, the service name and the
			// template name.
			templateFileResource = getApplicationContextServices().getServiceImplementationName(this, object, "PartsProcessorTemplate", name);
		}

		if (VERBOSE) {
			System.out.println("  templateFileResource = " + templateFileResource);
		}

		String templateFilePath = TemplateName.getObjectProperties(templateFileResource);

		if (VERBOSE) {
			System.out.println("  templateFilePath = " + templateFilePath);
		}

		HTMLTemplate result = new HTMLTemplate(templateFilePath);

		if (VERBOSE) {
			System.out.println("  HTMLTemplate result  = " + result.getResourceName() + "_" + result.getLocale());
		}
		if (VERBOSE) {
			System.out.println("  about to return result from getHTMLTemplate().");
		}

		return result;
	}

	public PartPropertiesTemplateFactory() throws UnableToLoadServiceProperties {
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext context) throws WTPropertyVetoException {
		applicationContext = context;
	}

	/**
	 * The stored context is cast on every call, so a context passed to the setter must also
	 * implement ApplicationContextServices.
	 */
	public ApplicationContextServices getApplicationContextServices() {
		return (ApplicationContextServices) applicationContext;
	}
}
