package wt.query;

import java.io.Serializable;

public interface WhereExpression extends Serializable
{
}
