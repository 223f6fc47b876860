package wt.epm.ndi;

public interface EPMNDFamilyTableDepReference extends EPMNDFamilyTableDependency {
}
