package wt.epm.ndi;

public interface EPMNDFamilyTableDepMember extends EPMNDFamilyTableDependency {
}
