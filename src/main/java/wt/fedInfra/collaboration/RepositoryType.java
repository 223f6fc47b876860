package wt.fedInfra.collaboration;

public enum RepositoryType
{
	OWNING_REPOSITORY,
	LAST_KNOWN_REPOSITORY,
	BIRTH_REPOSITORY,
	INFO_REPOSITORY
}
