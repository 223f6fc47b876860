package wt.httpgw;

public interface CGIConstants
{
}
