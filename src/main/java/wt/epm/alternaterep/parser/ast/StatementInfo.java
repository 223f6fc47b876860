package wt.epm.alternaterep.parser.ast;

public abstract class StatementInfo {
}
