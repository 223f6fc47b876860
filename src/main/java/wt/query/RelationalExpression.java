package wt.query;

import java.io.Serializable;

public interface RelationalExpression extends Serializable
{
}
