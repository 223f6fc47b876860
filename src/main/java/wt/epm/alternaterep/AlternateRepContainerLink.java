package wt.epm.alternaterep;

import wt.util.WTException;

public class AlternateRepContainerLink extends _AlternateRepContainerLink {

    static final long serialVersionUID = 1;

    public static AlternateRepContainerLink newAlternateRepContainerLink(AlternateRepContainer containedin, AlternateRepresentation contains) throws WTException {
        AlternateRepContainerLink link = new AlternateRepContainerLink();
        link.initialize(containedin, contains);
        return link;
    }
}
