package wt.change2;

import wt.fc.ObjectMappable;

public interface ChangeAdminAudit extends ObjectMappable
{
}
