package wt.epm.query.parser.ast;

public abstract class ConditionNode extends Node {
}
