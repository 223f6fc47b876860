package wt.pds;

import java.io.ObjectOutput;

public interface PDSObjectOutput extends ObjectOutput
{
}
