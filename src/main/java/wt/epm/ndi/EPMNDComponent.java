package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDComponent {

    public EPMNDId getId() throws WTException;

    public int getLayerIdx() throws WTException;

    public String getName() throws WTException;

    public int getNumber() throws WTException;

    public int getRevNumber() throws WTException;
}
