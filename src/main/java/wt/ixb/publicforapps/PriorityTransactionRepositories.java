package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.List;

import wt.ixb.parallelImport.IxRespositoryStream;

public class PriorityTransactionRepositories implements Comparable<PriorityTransactionRepositories> {

	private final String priority;
	private final List<IxRespositoryStream> repositories = new ArrayList<IxRespositoryStream>();

	public PriorityTransactionRepositories(String priority) {
		this.priority = priority;
	}


	public void addRepository(IxRespositoryStream stream) {
		repositories.add(stream);
	}

	public List<IxRespositoryStream> getRepositories() {
		return repositories;
	}

	@Override
	public int compareTo(PriorityTransactionRepositories other) {
		return Long.compare(value(priority), value(other.priority));
	}

	private static long value(String priority) {
		try {
			return priority == null ? Long.MAX_VALUE : Long.parseLong(priority.trim());
		}
		catch (NumberFormatException e) {
			return Long.MAX_VALUE;
		}
	}
}
