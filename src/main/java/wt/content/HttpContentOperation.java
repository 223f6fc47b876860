package wt.content;

import wt.fc.WTObject;

public class HttpContentOperation extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = HttpContentOperation.class.getName();

    public static HttpContentOperation newHttpContentOperation() {
        return new HttpContentOperation();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
