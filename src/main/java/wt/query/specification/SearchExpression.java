package wt.query.specification;

import java.io.Serializable;

public interface SearchExpression extends Serializable
{
}
