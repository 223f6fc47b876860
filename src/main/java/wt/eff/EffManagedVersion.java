package wt.eff;

import java.util.Vector;

import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;

public interface EffManagedVersion extends Versioned, EffRecordable {

    public Vector getEffVector();

    public void setEffVector(Vector effVector) throws WTPropertyVetoException;
}
