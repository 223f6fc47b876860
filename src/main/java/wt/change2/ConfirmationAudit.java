package wt.change2;

public class ConfirmationAudit extends _ConfirmationAudit
{
	static final long serialVersionUID = 1L;
}
