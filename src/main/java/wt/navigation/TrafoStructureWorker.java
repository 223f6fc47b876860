package wt.navigation;

import java.io.Serializable;

/**
 * Implemented by workers that need a helper with operations specific to structure transformations.
 *
 */
public interface TrafoStructureWorker extends Serializable {
    /**
     * Supplies the editor used for seeds, children and cloning. It must be set before the worker
     * runs.
     */
    public void setTrafoNodesEditor(TrafoNodesEditor helper);
}
