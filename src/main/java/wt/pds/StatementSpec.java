package wt.pds;

import java.io.Serializable;

public interface StatementSpec extends Serializable
{
}
