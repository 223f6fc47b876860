package wt.build;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.vc.config.ConfigSpec;

public class BuildServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	private final ConfigSpec configSpec;

	private final WTKeyedMap relatedObjects;

	public BuildServiceEvent(String eventType, WTCollection targets, ConfigSpec configSpec) {
		this(eventType, targets, configSpec, null);
	}

	public BuildServiceEvent(String eventType, WTCollection targets, ConfigSpec configSpec, WTKeyedMap relatedObjects) {
		super(eventType, targets);
		this.configSpec = configSpec;
		this.relatedObjects = relatedObjects;
	}

	public ConfigSpec getConfigSpec() {
		return configSpec;
	}

	public WTKeyedMap getRelatedObjects() {
		return relatedObjects;
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(BuildServiceEvent.class.getName(), eventType);
	}
}
