package wt.content;

import wt.fc.WTObject;
import wt.ownership.Ownable;
import wt.ownership.Ownership;

public class HttpContentOperation extends WTObject implements Ownable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = HttpContentOperation.class.getName();

    private Ownership ownership;

    public static HttpContentOperation newHttpContentOperation() {
        return new HttpContentOperation();
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
