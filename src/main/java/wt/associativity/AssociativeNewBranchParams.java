package wt.associativity;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;

public class AssociativeNewBranchParams implements Serializable {

    static final long serialVersionUID = 1;

    private final WTContainerRef newContainerRef;
    private final ObjectReference folderRef;
    private final String viewName;
    private final String variation1Value;
    private final String variation2Value;

    public AssociativeNewBranchParams(WTContainerRef newContainerRef, ObjectReference folderRef, String viewName, String variation1Value, String variation2Value) {
        this.newContainerRef = newContainerRef;
        this.folderRef = folderRef;
        this.viewName = viewName;
        this.variation1Value = variation1Value;
        this.variation2Value = variation2Value;
    }

    public WTContainerRef getNewContainerRef() {
        return newContainerRef;
    }

    public ObjectReference getFolderRef() {
        return folderRef;
    }

    public String getViewName() {
        return viewName;
    }

    public String getVariation1Value() {
        return variation1Value;
    }

    public String getVariation2Value() {
        return variation2Value;
    }
}
