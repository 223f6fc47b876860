package wt.clients.vc;

import java.awt.Image;
import java.io.Serializable;

public class VersionListEntry implements Serializable {

    static final long serialVersionUID = 1;

    private String name;
    private transient Image icon;
    private String state;
    private String teamTemplate;
    private String lastModifiedDate;
    private String createdBy;
    private String createDate;

    public VersionListEntry(String name, Image icon, String state, String teamTemplate, String lastModifiedDate,
            String createdBy, String createDate) {
        this.name = name;
        this.icon = icon;
        this.state = state;
        this.teamTemplate = teamTemplate;
        this.lastModifiedDate = lastModifiedDate;
        this.createdBy = createdBy;
        this.createDate = createDate;
    }

    public String getName() {
        return name;
    }

    public Image getIcon() {
        return icon;
    }

    public String getState() {
        return state;
    }

    public String getTeamTemplate() {
        return teamTemplate;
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
