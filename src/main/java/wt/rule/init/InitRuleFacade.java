package wt.rule.init;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import wt.enterprise.EnterpriseHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTProperties;

public class InitRuleFacade {

	private static final String RULE_PREFIX = "wt.rule.init.";
	private static final String NUMBER = "number";
	private static final String FOLDER_ID = "folder.id";
	private static final String GENERATOR = "{GEN:";

	public Object getValue(String logicalId, Object typedObject, WTContainerRef containerRef) throws WTException {
		String rule = findRule(logicalId, typeOf(typedObject));
		if (rule == null)
			return null;
		if (rule.indexOf(GENERATOR) >= 0)
			return EnterpriseHelper.getNumber(rule);
		if (FOLDER_ID.equals(logicalId))
			return FolderHelper.service.getFolder(rule, containerRef);
		return rule;
	}

	public boolean isAutoNumber(Object typedObject, WTContainerRef containerRef) throws WTException {
		String rule = findRule(NUMBER, typeOf(typedObject));
		return rule != null && rule.indexOf(GENERATOR) >= 0;
	}

	private static Class typeOf(Object typedObject) {
		return (typedObject instanceof Class) ? (Class) typedObject : typedObject.getClass();
	}

	private static String findRule(String logicalId, Class type) throws WTException {
		WTProperties properties;
		try {
			properties = WTProperties.getLocalProperties();
		} catch (IOException e) {
			throw new WTException(e);
		}
		Deque<Class> pending = new ArrayDeque<Class>();
		Set<Class> seen = new HashSet<Class>();
		pending.add(type);
		while (!pending.isEmpty()) {
			Class current = pending.removeFirst();
			if (!seen.add(current))
				continue;
			String rule = properties.getProperty(RULE_PREFIX + current.getName() + "." + logicalId);
			if (rule != null && rule.trim().length() > 0)
				return rule.trim();
			if (current.getSuperclass() != null)
				pending.add(current.getSuperclass());
			for (Class implemented : current.getInterfaces())
				pending.add(implemented);
		}
		return null;
	}
}
