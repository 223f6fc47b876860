package wt.eff;

import java.util.Vector;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface EffRecordable extends Persistable {

    public Vector getEffVector();

    public void setEffVector(Vector effVector) throws WTPropertyVetoException;
}
