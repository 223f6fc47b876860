package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class RecursionNode extends QueryContainer {
	private QueryContainer query;
	private AliasBasedNode parentAlias;
	private AliasNode childAlias;
	private InNode seeds;
	private long depth;
	private List<StopIfNode> stops;

	public RecursionNode(QueryContainer query, AliasBasedNode parentAlias, AliasNode childAlias, InNode seeds, long depth, List<StopIfNode> stops) {
		this.query = query;
		this.parentAlias = parentAlias;
		this.childAlias = childAlias;
		this.seeds = seeds;
		this.depth = depth;
		this.stops = stops;
	}

	public QuerySpecNode getQueryStatement() throws QueryException {
		return this.query.getQueryStatement();
	}

	public QueryContainer getQuery() {
		return this.query;
	}

	public AliasBasedNode getParentAlias() {
		return this.parentAlias;
	}

	public AliasNode getChildAlias() {
		return this.childAlias;
	}

	public InNode getSeeds() {
		return this.seeds;
	}

	public long getDepth() {
		return this.depth;
	}

	public List<StopIfNode> getStops() {
		return this.stops;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
