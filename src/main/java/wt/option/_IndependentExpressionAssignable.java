package wt.option;

public interface _IndependentExpressionAssignable extends ExpressionAssignable
{
}
