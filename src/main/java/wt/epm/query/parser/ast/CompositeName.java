package wt.epm.query.parser.ast;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;

public class CompositeName extends CompoundName {
	private static final long serialVersionUID = 1L;
	private static final Properties SYNTAX = new Properties();

	static {
		SYNTAX.put("jndi.syntax.direction", "left_to_right");
		SYNTAX.put("jndi.syntax.separator", ".");
	}

	public CompositeName(String name) throws InvalidNameException {
		super(name, SYNTAX);
	}
}
