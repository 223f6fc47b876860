package wt.org;

import java.io.Serializable;

public class WTOrganizationIdentifier implements Serializable {

    static final long serialVersionUID = 1;

    private String uniqueIdentifier;
    private String codingSystem;

    public static WTOrganizationIdentifier newWTOrganizationIdentifier() {
        return new WTOrganizationIdentifier();
    }

    public static WTOrganizationIdentifier newWTOrganizationIdentifier(String codingSystem, String uniqueIdentifier) {
        WTOrganizationIdentifier id = new WTOrganizationIdentifier();
        id.codingSystem = codingSystem;
        id.uniqueIdentifier = uniqueIdentifier;
        return id;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getCodingSystem() {
        return codingSystem;
    }

    public void setCodingSystem(String codingSystem) {
        this.codingSystem = codingSystem;
    }

    public String toString() {
        return codingSystem == null ? String.valueOf(uniqueIdentifier) : codingSystem + "$" + uniqueIdentifier;
    }
}
