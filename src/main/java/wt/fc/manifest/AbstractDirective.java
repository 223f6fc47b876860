package wt.fc.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public abstract class AbstractDirective implements Directive, Serializable {

	static final long serialVersionUID = 1;

	public static final boolean VERBOSE;

	static {
		boolean verbose = false;
		try {
			verbose = WTProperties.getLocalProperties().getProperty("wt.fc.manifest.verbose", false);
		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
		VERBOSE = verbose;
	}

	private final Map<DirectiveCriteriaKey, List<DirectiveCriteria>> criteria = new LinkedHashMap<DirectiveCriteriaKey, List<DirectiveCriteria>>();
	private DirectiveResult result;

	public void addCriteria(String type, DirectiveCriteria directiveCriteria) {
		criteria.computeIfAbsent(new DirectiveCriteriaKey(getClass().getName(), type), k -> new ArrayList<DirectiveCriteria>()).add(directiveCriteria);
	}

	public String[] getTypes() {
		List<String> types = new ArrayList<String>();
		for (DirectiveCriteriaKey key : criteria.keySet()) {
			types.add(key.getType());
		}
		return types.toArray(new String[types.size()]);
	}

	public DirectiveCriteria[] getDirectiveCriteria(DirectiveCriteriaKey key) {
		List<DirectiveCriteria> list = criteria.get(key);
		return (list == null) ? new DirectiveCriteria[0] : list.toArray(new DirectiveCriteria[list.size()]);
	}

	public void addOperation(Directive directive) throws WTException {
		if (!getClass().equals(directive.getClass())) {
			throw new WTException("Directive " + directive.getClass().getName() + " cannot be added to " + getClass().getName());
		}
		for (Map.Entry<DirectiveCriteriaKey, List<DirectiveCriteria>> entry : ((AbstractDirective) directive).criteria.entrySet()) {
			criteria.computeIfAbsent(entry.getKey(), k -> new ArrayList<DirectiveCriteria>()).addAll(entry.getValue());
		}
	}

	public DirectiveResult getResult() {
		return result;
	}

	public void setResult(DirectiveResult result) throws WTPropertyVetoException {
		this.result = result;
	}
}
