package wt.inf.container;

import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;

public class WTContainerMoveEvent extends WTContainerServiceEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_MOVE = "PRE_MOVE";
    public static final String POST_MOVE = "POST_MOVE";

    private final WTValuedMap containedToDestinations;
    private final WTValuedMap containedToSources;
    private final WTKeyedMap destinationsToContained;
    private final WTKeyedMap sourcesToContained;

    public WTContainerMoveEvent(String eventType, WTValuedMap containedToDestinations, WTValuedMap containedToSources,
            WTKeyedMap destinationsToContained, WTKeyedMap sourcesToContained) {
        super(eventType, containedToDestinations.wtKeySet());
        this.containedToDestinations = containedToDestinations;
        this.containedToSources = containedToSources;
        this.destinationsToContained = destinationsToContained;
        this.sourcesToContained = sourcesToContained;
    }
}
