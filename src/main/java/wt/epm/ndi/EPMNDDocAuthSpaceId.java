package wt.epm.ndi;

public interface EPMNDDocAuthSpaceId extends EPMNDSpaceId {
}
