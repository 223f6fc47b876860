package wt.epm.workspaces;

import wt.epm.EPMDocConfigSpec;
import wt.fc.PersistenceHelper;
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
            EPMDocConfigSpec docConfigSpec, WTContainer container, boolean partCentricProcessing) throws WTException {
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
            if (partConfigSpec != null && !PersistenceHelper.isPersistent(partConfigSpec)) {
                partConfigSpec = (WTPartConfigSpec) PersistenceHelper.manager.save(partConfigSpec);
            }
            if (docConfigSpec != null && !PersistenceHelper.isPersistent(docConfigSpec)) {
                docConfigSpec = (EPMDocConfigSpec) PersistenceHelper.manager.save(docConfigSpec);
            }
            workspace.setPartConfigSpec(partConfigSpec);
            workspace.setDocConfigSpec(docConfigSpec);
            workspace.partCentricProcessing = partCentricProcessing;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return workspace;
    }
}
