package wt.preference;

import wt.services.ServiceFactory;

public class PreferenceHelper {

    public static final PreferenceService2 service = ServiceFactory.getService(PreferenceService2.class);
}
