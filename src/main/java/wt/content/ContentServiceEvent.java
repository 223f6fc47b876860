package wt.content;

import wt.events.KeyedEvent;
import wt.fc.collections.WTKeyedHashMap;

public class ContentServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private ApplicationData applicationData;

    public ContentServiceEvent(ContentService service, String eventType, ContentHolder holder, ApplicationData applicationData) {
        super(eventType, holder);
        this.applicationData = applicationData;
    }

    public ContentServiceEvent(ContentService service, String eventType, WTKeyedHashMap eventInfo) {
        super(eventType, eventInfo);
    }

    public ApplicationData getApplicationData() {
        return applicationData;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(ContentServiceEvent.class.getName(), eventType);
    }
}
