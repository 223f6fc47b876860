package wt.pdmlink;

public class PDMLinkProductTypeInfo extends _PDMLinkProductTypeInfo
{
	static final long serialVersionUID = 1L;
}
