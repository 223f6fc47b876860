package com.ptc.core.lwc.server;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.service.IBADefMappingInterface;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.MappedRegistry;
import wt.util.WTException;

public class IBADefMappingImplementation implements IBADefMappingInterface {

	private static final Logger LOGGER = LogR.getLogger(IBADefMappingImplementation.class.getName());

	private static final String VALUE_PACKAGE = "wt.iba.value";

	private volatile List<Object[]> referringProperties;

	public boolean isIBAReferred(long definitionId) throws WTException {
		for (Object[] property : getReferringProperties()) {
			Class type = (Class) property[0];
			QuerySpec spec = new QuerySpec(type);
			spec.appendWhere(new SearchCondition(type, property[1] + ".key.id", SearchCondition.EQUAL, Long.valueOf(definitionId)),
					new int[] { 0 });
			if (PersistenceHelper.manager.find(spec).size() > 0) {
				return true;
			}
		}
		return false;
	}

	private List<Object[]> getReferringProperties() throws WTException {
		if (referringProperties == null) {
			List<Object[]> properties = new ArrayList<Object[]>();
			MappedRegistry registry = MappedRegistry.get("modelRegistry.properties");
			for (Iterator<String> packages = registry.keys(); packages.hasNext();) {
				String pkg = packages.next();
				if (pkg.startsWith(VALUE_PACKAGE)) {
					continue;
				}
				for (Iterator<String> names = registry.values(pkg); names.hasNext();) {
					String classname = pkg + "." + names.next();
					try {
						ClassInfo info = WTIntrospector.getClassInfo(classname);
						if (!info.isConcrete() || !info.isPersistable()) {
							continue;
						}
						for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
							if (descriptor.getPropertyType() != null
									&& AttributeDefinitionReference.class.isAssignableFrom(descriptor.getPropertyType())) {
								properties.add(new Object[] { info.getBusinessClass(), descriptor.getName() });
							}
						}
					} catch (WTIntrospectionException | LinkageError e) {
						LOGGER.debug("Skipped " + classname + ": " + e);
					}
				}
			}
			referringProperties = properties;
		}
		return referringProperties;
	}
}
