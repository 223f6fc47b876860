package wt.audit.configaudit;

import wt.events.StandardKeyedEventDispatcher;

public class EventAuditConstants {

    private static final String[][] TYPE_EVENTS = {
        { "PersistenceManagerEvent", "wt.fc.PersistenceManagerEvent" },
        { "IdentityServiceEvent", "wt.fc.IdentityServiceEvent" },
        { "WorkInProgressServiceEvent", "wt.vc.wip.WorkInProgressServiceEvent" },
        { "VersionControlServiceEvent", "wt.vc.VersionControlServiceEvent" },
        { "FolderServiceEvent", "wt.folder.FolderServiceEvent" },
        { "ContentServiceEvent", "wt.content.ContentServiceEvent" },
        { "AccessControlEvent", "wt.access.AccessControlEvent" },
        { "LifeCycleServiceEvent", "wt.lifecycle.LifeCycleServiceEvent" },
        { "OrganizationServicesEvent", "wt.org.OrganizationServicesEvent" },
        { "ContainerTeamServiceEvent", "wt.inf.team.ContainerTeamServiceEvent" }
    };

    public static final String[] TYPE_LIST;

    static {
        TYPE_LIST = new String[TYPE_EVENTS.length];
        for (int i = 0; i < TYPE_EVENTS.length; i++)
            TYPE_LIST[i] = TYPE_EVENTS[i][0];
    }

    public static String generateTypeEventKey(String elementKey, String eventType, String targetClassName) {
        String eventClass = elementKey;
        for (int i = 0; i < TYPE_EVENTS.length; i++) {
            if (TYPE_EVENTS[i][0].equals(elementKey)) {
                eventClass = TYPE_EVENTS[i][1];
                break;
            }
        }
        if (eventType == null || eventType.trim().length() == 0)
            return StandardKeyedEventDispatcher.generateEventKey(new String[] { eventClass });
        return StandardKeyedEventDispatcher.generateEventKey(new String[] { eventClass, eventType.trim() });
    }
}
