package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDBoxExtents {

    public double getAx() throws WTException;

    public double getAy() throws WTException;

    public double getAz() throws WTException;

    public double getBx() throws WTException;

    public double getBy() throws WTException;

    public double getBz() throws WTException;
}
