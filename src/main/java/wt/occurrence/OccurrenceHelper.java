package wt.occurrence;

import wt.services.ServiceFactory;

public class OccurrenceHelper {

    public static final OccurrenceService service = ServiceFactory.getService(OccurrenceService.class);
}
