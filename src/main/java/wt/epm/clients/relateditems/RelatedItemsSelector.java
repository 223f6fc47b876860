package wt.epm.clients.relateditems;

public class RelatedItemsSelector
{
public static final IncludeType REQUIRED = new IncludeType('R');
public static final IncludeType OPTIONAL = new IncludeType('O');
public static final IncludeType DRAWING = new IncludeType('D');
public static final IncludeType ASSOCIATED = new IncludeType('A');
public static final IncludeType INSTANCE = new IncludeType('I');

public static class IncludeType
{
private IncludeType( char code )
	{
	this.code = code;
	}

public String encode()
	{
	return encode(null);
	}

public String encode( String parentLineage )
	{
	return parentLineage == null ? String.valueOf(code) : parentLineage + code;
	}

private final char code;
}
}
