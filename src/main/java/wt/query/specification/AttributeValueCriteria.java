package wt.query.specification;

import java.io.Serializable;

public interface AttributeValueCriteria extends Serializable
{
}
