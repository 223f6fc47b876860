package wt.epm.query.parser.ast;

public enum ArithmeticOperation {
	ADD, SUB, MUL, DIV
}
