package wt.clients.beans;

import java.io.Serializable;

public class Schema implements Serializable {

    static final long serialVersionUID = 1;

    private String objectClassName = "";
    private String[] attributeNames = new String[0];

    public String getObjectClassName() {
        return objectClassName;
    }

    public void setObjectClassName(String objectClassName) {
        this.objectClassName = objectClassName;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(String[] attributeNames) {
        this.attributeNames = attributeNames;
    }
}
