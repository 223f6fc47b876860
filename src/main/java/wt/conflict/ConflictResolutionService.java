package wt.conflict;

public interface ConflictResolutionService
{
}
