package wt.epm.workspaces;

import wt.epm.EPMDocConfigSpec;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMWorkspace extends _EPMWorkspace {

    static final long serialVersionUID = 1;

    public static EPMWorkspace newEPMWorkspace(String name, WTPrincipal principal, Folder folder, WTPartConfigSpec partConfigSpec,
            EPMDocConfigSpec docConfigSpec, WTContainer container) throws WTException {
        return newEPMWorkspace(name, principal, folder, partConfigSpec, docConfigSpec, container, false);
    }

    public static EPMWorkspace newEPMWorkspace(String name, WTPrincipal principal, Folder folder, WTPartConfigSpec partConfigSpec,
            EPMDocConfigSpec docConfigSpec, WTContainer container, boolean transparent) throws WTException {
        EPMWorkspace workspace = new EPMWorkspace();
        try {
            workspace.setName(name);
            workspace.setPrincipalReference(WTPrincipalReference.newWTPrincipalReference(principal));
            if (container != null) {
                workspace.setContainerReference(WTContainerRef.newWTContainerRef(container));
            }
            if (folder != null) {
                workspace.setFolder(folder);
            }
            EPMCheckpoint checkpoint = new EPMCheckpoint();
            checkpoint.setMaster(new EPMCheckpointMaster());
            workspace.setCheckpoint(checkpoint);
            workspace.setPartConfigSpec(partConfigSpec);
            workspace.setDocConfigSpec(docConfigSpec);
            workspace.transparent = transparent;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return workspace;
    }

    void setActiveClientCache(String activeClientCache) {
        this.activeClientCache = activeClientCache;
    }
}
