package wt.ixb.automation.registry;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbCommonHelper;
import wt.log4j.LogR;

public class ClientRegistryHandler {

	private static final Logger LOGGER = LogR.getLogger(ClientRegistryHandler.class.getName());

	private static final String HANDLER_TYPE_CLASS = "Class";
	private static final String HANDLER_TYPE_ATTRIBUTE = "Attribute";
	private static final String DIRECTION_BOTH = "both";
	private static final String DIRECTION_IMPORT = "import";
	private static final String DIRECTION_EXPORT = "export";

	private final Hashtable exportTable = new Hashtable();
	private final Hashtable importTable = new Hashtable();
	private final Hashtable attributeTable = new Hashtable();

	public ClientRegistryHandler() {
		Iterator<RegistryForHandlers> it = ServiceLoader.load(RegistryForHandlers.class).iterator();
		while (true) {
			RegistryForHandlers registry;
			try {
				if (!it.hasNext())
					break;
				registry = it.next();
			} catch (ServiceConfigurationError e) {
				LOGGER.debug("Handler registry skipped", e);
				continue;
			}
			add(registry.create());
		}
	}

	private void add(RegistryForHandlers.Entry entry) {
		boolean attributeHandler = HANDLER_TYPE_ATTRIBUTE.equals(entry.getHandlerType());
		if (!attributeHandler && !HANDLER_TYPE_CLASS.equals(entry.getHandlerType()))
			return;
		Class handler;
		try {
			handler = Class.forName(entry.getHandlerClassName());
		} catch (ClassNotFoundException e) {
			LOGGER.debug("Handler not found: " + entry.getHandlerClassName());
			return;
		}
		if (attributeHandler) {
			attributeTable.put(entry.getClassName(), handler);
			return;
		}
		String direction = entry.getDirection();
		if (DIRECTION_BOTH.equals(direction) || DIRECTION_EXPORT.equals(direction))
			exportTable.put(entry.getClassName() + "--" + IxbCommonHelper.STANDARD_DTD + "--" + entry.getTargetTag(), handler);
		if ((DIRECTION_BOTH.equals(direction) || DIRECTION_IMPORT.equals(direction)) && entry.getTag().length() > 0)
			importTable.put(entry.getTag() + "--" + IxbCommonHelper.STANDARD_DTD, handler);
	}

	public Hashtable getHashTableForExport() {
		return exportTable;
	}

	public Hashtable getHashTableForImport() {
		return importTable;
	}

	public Class resolveHandlerName(String className) {
		return (Class) attributeTable.get(className);
	}
}
