package wt.epm.query.parser.ast;

public abstract class ScalarExpNode extends Node {
}
