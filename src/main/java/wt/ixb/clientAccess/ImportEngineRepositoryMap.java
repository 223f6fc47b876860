package wt.ixb.clientAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.ixb.parallelImport.ImportEngine;
import wt.facade.ixb.staging.IxbReadRepository;

public class ImportEngineRepositoryMap
{
  private static final Map<IxbReadRepository, ImportEngine> ENGINES = new ConcurrentHashMap<IxbReadRepository, ImportEngine>();

  public static void put(IxbReadRepository repository, ImportEngine engine)
  {
    ENGINES.put(repository, engine);
  }

  public static ImportEngine getEngine(IxbReadRepository repository)
  {
    return ENGINES.get(repository);
  }

  public static void removeEngine(IxbReadRepository repository)
  {
    if (repository != null)
      ENGINES.remove(repository);
  }
}
