package wt.build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.events.KeyedEvent;
import wt.services.ac.DefaultServices;

public class BuildDelegateFactory {

	public Map getBuildTargetDelegateMap(BuildTarget[] targets) {
		return getDelegateMap(targets, BuildTargetDelegate.class, null);
	}

	public Map getBuildSourceDelegateMap(BuildSource[] sources) {
		return getDelegateMap(sources, BuildSourceDelegate.class, null);
	}

	public Map getBuildResolverDelegateMap(BuildRule[] rules) {
		return getDelegateMap(rules, BuildResolverDelegate.class, null);
	}

	public Map getBuildTargetEventDelegateMap(BuildRule[] rules, KeyedEvent event) {
		return getDelegateMap(rules, BuildTargetEventDelegate.class, event.getEventType());
	}

	public Map getBuildSourceEventDelegateMap(BuildRule[] rules, KeyedEvent event) {
		return getDelegateMap(rules, BuildSourceEventDelegate.class, event.getEventType());
	}

	public Map getBuildRuleEventDelegateMap(BuildRule[] rules, KeyedEvent event) {
		return getDelegateMap(rules, BuildRuleEventDelegate.class, event.getEventType());
	}

	public Map getBuildHistoryDelegateMap(BuildRule[] rules) {
		return getDelegateMap(rules, BuildHistoryDelegate.class, null);
	}

	public Map getBuildHistoryDelegateMap(BuildTarget[] targets) {
		return getDelegateMap(targets, BuildHistoryDelegate.class, null);
	}

	public BuildDelegate getBuildDelegate(BuildRule rule) {
		return (BuildDelegate) DefaultServices.getService(rule, BuildDelegate.class, null);
	}

	public Map getBuildDelegateMap(BuildRule[] rules) {
		return getDelegateMap(rules, BuildDelegate.class, null);
	}

	public Map getParticipateInBuildDelegateMap(BuildableObject[] buildables) {
		return getDelegateMap(buildables, ParticipateInBuildDelegate.class, null);
	}

	public Map getBuildableObjectDelegateMap(Object[] buildables, KeyedEvent event) {
		return getDelegateMap(buildables, BuildableObjectDelegate.class, event.getEventType());
	}

	public Map getIBAHoldersDelegateMap(Object[] ibaHolders, KeyedEvent event) {
		return getDelegateMap(ibaHolders, BuildableObjectDelegate.class, event.getEventType());
	}

	public TargetsForSourcesDelegate getTargetsForSourcesDelegate(Class linkClass) {
		return (TargetsForSourcesDelegate) DefaultServices.getService(linkClass, TargetsForSourcesDelegate.class, null);
	}

	public PareTargetDelegate[] getPareTargetDelegates(BuildTarget target) {
		return (PareTargetDelegate[]) getDelegates(target, PareTargetDelegate.class).toArray(new PareTargetDelegate[0]);
	}

	public SourceRequiresLocalBuildDelegate[] getSourceRequiresLocalBuildDelegates(BuildSource source) {
		return (SourceRequiresLocalBuildDelegate[]) getDelegates(source, SourceRequiresLocalBuildDelegate.class)
				.toArray(new SourceRequiresLocalBuildDelegate[0]);
	}

	public PareSourceDelegate[] getPareSourceDelegates(BuildSource source) {
		return (PareSourceDelegate[]) getDelegates(source, PareSourceDelegate.class).toArray(new PareSourceDelegate[0]);
	}

	public ValidateSourceForBuildDelegate[] getValidateSourceForBuildDelegates(BuildSource source) {
		return (ValidateSourceForBuildDelegate[]) getDelegates(source, ValidateSourceForBuildDelegate.class)
				.toArray(new ValidateSourceForBuildDelegate[0]);
	}

	public ValidateTargetForBuildDelegate[] getValidateTargetForBuildDelegates(BuildTarget target) {
		return (ValidateTargetForBuildDelegate[]) getDelegates(target, ValidateTargetForBuildDelegate.class)
				.toArray(new ValidateTargetForBuildDelegate[0]);
	}

	public TargetSupportsLocalBuildDelegate[] getTargetSupportsLocalBuildDelegates(BuildTarget target) {
		return (TargetSupportsLocalBuildDelegate[]) getDelegates(target, TargetSupportsLocalBuildDelegate.class)
				.toArray(new TargetSupportsLocalBuildDelegate[0]);
	}

	private static List getDelegates(Object requestor, Class delegateType) {
		List delegates = new ArrayList();
		Object delegate = DefaultServices.getService(requestor, delegateType, null);
		if (delegate != null)
			delegates.add(delegate);
		return delegates;
	}

	private static Map getDelegateMap(Object[] objects, Class delegateType, String selector) {
		Map<Class, Object> delegates = new LinkedHashMap<Class, Object>();
		Map<Object, List<Object>> grouped = new LinkedHashMap<Object, List<Object>>();
		for (Object object : objects) {
			Object delegate = DefaultServices.getService(object, delegateType, selector);
			if (delegate == null)
				continue;
			Object shared = delegates.putIfAbsent(delegate.getClass(), delegate);
			if (shared != null)
				delegate = shared;
			grouped.computeIfAbsent(delegate, k -> new ArrayList<Object>()).add(object);
		}
		Map result = new LinkedHashMap();
		for (Map.Entry<Object, List<Object>> entry : grouped.entrySet())
			result.put(entry.getKey(), entry.getValue().toArray());
		return result;
	}
}
