package wt.inf.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.util.WTException;

public class TemplateGeneratorWorklist implements Serializable {

    static final long serialVersionUID = 1;

    private final List toDoList = new ArrayList();

    public List getToDoList() {
        return toDoList;
    }

    public void validateWorklist() throws WTException {
        for (Iterator i = toDoList.iterator(); i.hasNext();) {
            Object item = i.next();
            if (!(item instanceof String) || ((String) item).trim().length() == 0) {
                throw new WTContainerTemplateException(new IllegalArgumentException("Worklist item is not a name: " + item));
            }
        }
    }
}
