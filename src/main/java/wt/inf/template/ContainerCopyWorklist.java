package wt.inf.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContainerCopyWorklist implements Serializable {

    static final long serialVersionUID = 1;

    private final List toDoList = new ArrayList();

    public List getToDoList() {
        return toDoList;
    }
}
