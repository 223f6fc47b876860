package wt.epm.query;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import wt.epm.query.parser.ast.Node;

public class DumpProcessor implements QueryProcessor {
	private PrintStream out;
	private QueryProcessorContext context;

	public DumpProcessor(PrintStream out) {
		this.out = out;
	}

	public void setContext(QueryProcessorContext context) throws QueryException {
		this.context = context;
	}

	public void execute(QueryCollector collector) throws QueryException {
		dump(this.context.getRootNode(), "", new IdentityHashMap<Object, Object>());
	}

	private void dump(Object node, String indent, Map<Object, Object> seen) {
		this.out.println(indent + node);
		if (!(node instanceof Node) || (seen.put(node, node) != null))
			return;
		for (Method method : node.getClass().getMethods()) {
			if (!method.getName().startsWith("get") || (method.getParameterTypes().length != 0) || Modifier.isStatic(method.getModifiers())
					|| !(Node.class.isAssignableFrom(method.getReturnType()) || Collection.class.isAssignableFrom(method.getReturnType())))
				continue;
			try {
				Object child = method.invoke(node);
				if (child instanceof Collection)
					for (Object item : (Collection<?>) child)
						dump(item, indent + "  ", seen);
				else if (child != null)
					dump(child, indent + "  ", seen);
			} catch (Exception e) {
				this.out.println(indent + "  " + method.getName() + ": " + e);
			}
		}
	}
}
