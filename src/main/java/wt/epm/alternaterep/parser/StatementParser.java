package wt.epm.alternaterep.parser;

import java.util.ArrayList;
import java.util.List;

import java_cup.runtime.Symbol;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.vecmath.Point3d;

import wt.epm.alternaterep.parser.ast.ProximityCriteria;
import wt.epm.alternaterep.parser.ast.SpatialDelegateStatementInfo;
import wt.util.WTException;

/**
 * Parses the statement of a definition rule:
 * SPACE [FULLY] [NOT] IN BOX [xmin,xmax],[ymin,ymax],[zmin,zmax],
 * SPACE [FULLY] [NOT] IN SPHERE [x,y,z]radius or
 * SPACE [FULLY] [NOT] IN PROXIMITY "root|id|..."clearance.
 */
public class StatementParser {
	private final String statement;
	private int pos;

	private StatementParser(String statement) {
		this.statement = statement;
	}

	public static StatementParser createParser(String statement) {
		return new StatementParser(statement);
	}

	public Symbol parse() throws WTException {
		if (statement == null)
			throw error("a statement");
		pos = 0;
		expectWord("SPACE");
		boolean fully = acceptWord("FULLY");
		boolean inBounds = !acceptWord("NOT");
		expectWord("IN");
		String kind = word();
		Bounds bounds = null;
		ProximityCriteria proximity = null;
		if ("BOX".equals(kind)) {
			double[] x = list(2);
			expect(',');
			double[] y = list(2);
			expect(',');
			double[] z = list(2);
			bounds = new BoundingBox(new Point3d(x[0], y[0], z[0]), new Point3d(x[1], y[1], z[1]));
		} else if ("SPHERE".equals(kind)) {
			double[] center = list(3);
			bounds = new BoundingSphere(new Point3d(center[0], center[1], center[2]), number());
		} else if ("PROXIMITY".equals(kind)) {
			String path = quoted();
			proximity = new ProximityCriteria(path.split("\\|"), number());
		} else {
			throw error("BOX, SPHERE or PROXIMITY");
		}
		skipBlanks();
		if (pos < statement.length())
			throw error("end of statement");
		return new Symbol(0, new SpatialDelegateStatementInfo(fully, inBounds, bounds, proximity));
	}

	private WTException error(String expected) {
		return new WTException("Expected " + expected + " at position " + pos + " of definition rule statement: " + statement);
	}

	private void skipBlanks() {
		while (pos < statement.length() && Character.isWhitespace(statement.charAt(pos)))
			pos++;
	}

	private String word() {
		skipBlanks();
		int start = pos;
		while (pos < statement.length() && Character.isLetter(statement.charAt(pos)))
			pos++;
		return statement.substring(start, pos).toUpperCase();
	}

	private boolean acceptWord(String expected) {
		int start = pos;
		if (expected.equals(word()))
			return true;
		pos = start;
		return false;
	}

	private void expectWord(String expected) throws WTException {
		if (!acceptWord(expected))
			throw error(expected);
	}

	private void expect(char c) throws WTException {
		skipBlanks();
		if (pos >= statement.length() || statement.charAt(pos) != c)
			throw error("'" + c + "'");
		pos++;
	}

	private double number() throws WTException {
		skipBlanks();
		int start = pos;
		while (pos < statement.length() && "+-.0123456789eE".indexOf(statement.charAt(pos)) >= 0)
			pos++;
		try {
			return Double.parseDouble(statement.substring(start, pos));
		} catch (NumberFormatException e) {
			pos = start;
			throw error("a number");
		}
	}

	private double[] list(int size) throws WTException {
		expect('[');
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			if (i > 0)
				expect(',');
			values[i] = number();
		}
		expect(']');
		return values;
	}

	private String quoted() throws WTException {
		expect('"');
		StringBuilder text = new StringBuilder();
		while (pos < statement.length() && statement.charAt(pos) != '"') {
			char c = statement.charAt(pos++);
			if (c == '\\' && pos < statement.length())
				c = statement.charAt(pos++);
			text.append(c);
		}
		expect('"');
		return text.toString();
	}
}
