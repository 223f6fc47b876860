package wt.change2;

public class BusinessDecisionAudit extends ConfirmationAudit
{
	static final long serialVersionUID = 1L;

	public String getConceptualClassname()
	{
		return BusinessDecisionAudit.class.getName();
	}
}
