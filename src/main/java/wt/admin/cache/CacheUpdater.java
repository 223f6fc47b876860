package wt.admin.cache;

import java.io.IOException;
import java.io.OutputStream;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;

interface CacheUpdater
{
	void add(AdministrativeDomain domain);

	void delete(AdministrativeDomain domain);

	void modify(AdministrativeDomain domain);

	void move(AdministrativeDomain domain, AdminDomainRef oldRef, AdminDomainRef newRef);

	void writeContents(OutputStream out) throws IOException;
}
