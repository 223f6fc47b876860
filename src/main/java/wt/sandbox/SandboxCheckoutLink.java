package wt.sandbox;

import wt.vc.ObjectToVersionLink;

public class SandboxCheckoutLink extends ObjectToVersionLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = SandboxCheckoutLink.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
