package wt.epm.ndi;

public interface EPMNeutralData {
}
