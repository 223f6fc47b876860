package wt.pds;

import java.io.ObjectInput;

public interface PDSObjectInput extends ObjectInput
{
}
