package wt.sandbox;

import wt.fc.ObjectToObjectLink;

public class SandboxCheckinLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SandboxCheckinLink.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
