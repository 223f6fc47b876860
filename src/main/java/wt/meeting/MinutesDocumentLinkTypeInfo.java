package wt.meeting;

public class MinutesDocumentLinkTypeInfo extends _MinutesDocumentLinkTypeInfo
{
	static final long serialVersionUID = 1;
}
