package wt.clients.vc;

import java.awt.Image;
import java.io.Serializable;

public class IterationListEntry implements Serializable {

    static final long serialVersionUID = 1;

    private String iteration;
    private transient Image icon;
    private String lastModifiedDate;
    private String createdBy;
    private String createDate;

    public IterationListEntry(String iteration, Image icon, String lastModifiedDate, String createdBy, String createDate) {
        this.iteration = iteration;
        this.icon = icon;
        this.lastModifiedDate = lastModifiedDate;
        this.createdBy = createdBy;
        this.createDate = createDate;
    }

    public String getName() {
        return iteration;
    }

    public String getIteration() {
        return iteration;
    }

    public Image getIcon() {
        return icon;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreateDate() {
        return createDate;
    }
}
