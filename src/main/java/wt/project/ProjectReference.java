package wt.project;

import java.io.Serializable;

public class ProjectReference implements Serializable {

    static final long serialVersionUID = 1;

    private final Project project;

    public ProjectReference(Project project) {
        this.project = project;
    }

    public String getName() {
        return project.getName();
    }
}
