package wt.epm.clients.relateditems;

import java.util.ArrayList;
import java.util.List;

import wt.fc.Persistable;
import wt.folder.Folder;

public class RelatedObjectInfo
{
public RelatedObjectInfo( Persistable object )
	{
	this.object = object;
	}

public Persistable getObject()
	{
	return object;
	}

public Folder getFolder()
	{
	return folder;
	}

public void setFolder( Folder folder )
	{
	this.folder = folder;
	}

public void appendIncludedAs( String lineage )
	{
	includedAs.add(lineage);
	}

private final Persistable object;
private Folder folder;
private final List<String> includedAs = new ArrayList<String>();
}
