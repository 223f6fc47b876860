package wt.epm.structure;

import wt.services.ManagerServiceFactory;

public class EPMIDSpaceHelper {

    public static final EPMIDSpaceManager manager = (EPMIDSpaceManager) ManagerServiceFactory.getDefault().getManager(EPMIDSpaceManager.class);
}
