package wt.epm.ndi;

import wt.util.WTException;

public interface EPMNDTransform {

    public double[] getRotation1() throws WTException;

    public double[] getRotation2() throws WTException;

    public double[] getRotation3() throws WTException;

    public double[] getTranslation() throws WTException;
}
