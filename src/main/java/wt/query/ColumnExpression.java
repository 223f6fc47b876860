package wt.query;

public interface ColumnExpression extends RelationalExpression
{
}
