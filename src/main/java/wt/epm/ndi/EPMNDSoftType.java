package wt.epm.ndi;

import wt.type.TypeDefinitionReference;
import wt.util.WTException;

public interface EPMNDSoftType {

    public TypeDefinitionReference getTypeDefinitionReference() throws WTException;
}
