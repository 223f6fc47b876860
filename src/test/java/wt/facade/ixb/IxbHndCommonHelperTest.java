package wt.facade.ixb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.ufid.Repository;

/**
 * Two sessions that meet the same unknown repository at once store it once, and both get it.
 */
public class IxbHndCommonHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void twoSessionsStoreANewRepositoryOnce() throws Exception {
		String guid = "IxbHndCommonHelperTest" + System.nanoTime();
		Field field = IxbHndCommonHelper.class.getDeclaredField("repositoryInsertLock");
		field.setAccessible(true);
		ReentrantLock lock = (ReentrantLock) field.get(null);
		Repository[] found = new Repository[2];
		Thread[] threads = new Thread[2];
		lock.lock();
		try {
			for (int i = 0; i < 2; i++) {
				int index = i;
				threads[i] = new Thread(() -> {
					MethodContext context = new MethodContext(null, null);
					try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
						found[index] = IxbHndCommonHelper.getRepositoryOfString(guid, guid + ".example.com");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						context.freeConnection();
						context.unregister();
					}
				});
				threads[i].start();
			}
			while (lock.getQueueLength() < 2)
				Thread.sleep(10);
		}
		finally {
			lock.unlock();
		}
		for (Thread thread : threads)
			thread.join();
		QuerySpec spec = new QuerySpec(Repository.class);
		spec.appendWhere(new SearchCondition(Repository.class, Repository.GUID, SearchCondition.EQUAL, guid), 0);
		QueryResult stored = PersistenceHelper.manager.find(spec);
		int count = stored.size();
		while (stored.hasMoreElements())
			PersistenceServerHelper.manager.remove((Repository) stored.nextElement());
		assertEquals(1, count);
		assertNotNull(found[0]);
		assertNotNull(found[1]);
	}
}
