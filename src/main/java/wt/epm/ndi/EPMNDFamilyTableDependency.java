package wt.epm.ndi;

public interface EPMNDFamilyTableDependency extends EPMNDFamilyTableColumn {
}
