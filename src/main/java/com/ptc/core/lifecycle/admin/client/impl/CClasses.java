package com.ptc.core.lifecycle.admin.client.impl;

import java.util.Collections;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

/**
 * The classes a life cycle template can be written for: the persistent classes whose objects are
 * managed by a life cycle.
 */
public class CClasses {

	private static final String LIFE_CYCLE_MANAGED = "wt.lifecycle.LifeCycleManaged";

	/**
	 * The names of the concrete life cycle managed classes, sorted.
	 */
	public static Vector getShortClasses(WTContainerRef containerRef) throws WTException {
		Vector classes = new Vector();
		for (ClassInfo info : WTIntrospector.getClassInfo(LIFE_CYCLE_MANAGED).getDescendentInfos()) {
			if (info.getConcreteClass() != null && !classes.contains(info.getClassname()))
				classes.addElement(info.getClassname());
		}
		Collections.sort(classes);
		return classes;
	}
}
