package com.ptc.wvs.server.loader;

import wt.events.KeyedEvent;

public class GraphicsServerLoaderServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String REPRESENTATION_SAVED = "REPRESENTATION_SAVED";

    public GraphicsServerLoaderServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(GraphicsServerLoaderServiceEvent.class.getName(), eventType);
    }
}
