package wt.indexsearch;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import com.infoengine.object.factory.Group;

import wt.log4j.LogR;
import wt.org.WTUser;
import wt.util.WTException;

public abstract class AbstractIndexSearchDelegate implements IndexSearchDelegate, Externalizable {
	static final long serialVersionUID = 1;

	protected static final Logger indexLogger = LogR.getLogger("wt.indexsearch");

	private IndexSearchInput searchInput;
	private WTUser currentUser;

	public IndexSearchInput getSearchInput() {
		return searchInput;
	}

	public void setSearchInput(IndexSearchInput searchInput) {
		this.searchInput = searchInput;
	}

	public WTUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(WTUser currentUser) {
		this.currentUser = currentUser;
	}

	public Group search(IndexSearchInput input, Group group) throws WTException {
		setSearchInput(input);
		return performSearch(group);
	}

	protected abstract Group performSearch(Group group) throws WTException;

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(searchInput);
		out.writeObject(currentUser);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		searchInput = (IndexSearchInput) in.readObject();
		currentUser = (WTUser) in.readObject();
	}
}
