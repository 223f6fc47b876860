package wt.util.jmx;

import java.io.File;

import javax.management.NotCompliantMBeanException;

public abstract class PropertiesManager extends AbstractPropertiesManager {

	protected PropertiesManager(Class mbeanInterface, File siteXConfFile) throws NotCompliantMBeanException {
		super(mbeanInterface, siteXConfFile);
	}
}
