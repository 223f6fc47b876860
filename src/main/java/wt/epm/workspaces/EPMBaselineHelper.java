package wt.epm.workspaces;

import wt.epm.EPMAuthoringAppType;
import wt.inf.container.WTContainerRef;
import wt.preference.PreferenceHelper;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

public class EPMBaselineHelper {

    public static final EPMBaselineService service = (EPMBaselineService) ManagerServiceFactory.getDefault().getManager(EPMBaselineService.class);

    private static final String CREATE_AS_STORED = "epm.createAsStored";
    private static final String PREFERENCE_CLIENT = "WINDCHILL";

    /**
     * @return whether check-in makes as-stored configurations for documents of the authoring
     *         application in the container: the container's preference
     *         {@code epm.createAsStored.<application>}, else {@code epm.createAsStored}; true when
     *         neither is set.
     */
    public static boolean willCreateAsStored(WTContainerRef container, EPMAuthoringAppType authoringApp) throws WTException {
        Object value = null;
        if (authoringApp != null) {
            value = PreferenceHelper.service.getValue(container, CREATE_AS_STORED + "." + authoringApp, PREFERENCE_CLIENT, null);
        }
        if (value == null) {
            value = PreferenceHelper.service.getValue(container, CREATE_AS_STORED, PREFERENCE_CLIENT, null);
        }
        return value == null || Boolean.parseBoolean(value.toString());
    }
}
