package wt.epm.ndi;

public interface EPMNDWCId extends EPMNDId {
}
