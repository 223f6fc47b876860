package wt.content;

import java.util.Vector;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface ContentHolder extends Persistable {

    public static final String HAS_CONTENTS = "hasContents";

    public Vector getContentVector();

    public void setContentVector(Vector contentVector) throws WTPropertyVetoException;

    public boolean isHasContents();

    public void setHasContents(boolean hasContents) throws WTPropertyVetoException;

    public Vector getHttpVector();

    public void setHttpVector(Vector httpVector) throws WTPropertyVetoException;

    public HttpContentOperation getOperation();

    public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException;
}
