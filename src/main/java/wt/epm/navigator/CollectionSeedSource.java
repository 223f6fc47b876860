package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import wt.epm.navigator.query.NavigatorQuery;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

/**
 * Seeds given as a collection: the SEED class is restricted to their ids.
 */
public class CollectionSeedSource implements SeedSource
{
   private static final AttributeAlias SEED_ID = new AttributeAlias(ClassAlias.SEED, AttributeAlias.OBJECT_ID);

   private final WTCollection seeds;

   /**
    * @param seeds the seeds, or their references or object ids
    */
   public CollectionSeedSource(Collection<?> seeds)
   {
      this.seeds = seeds instanceof WTCollection ? (WTCollection) seeds
            : new WTHashSet(seeds == null ? Collections.emptySet() : seeds);
   }

   @Override
   public WTCollection getSeeds()
   {
      return seeds;
   }

   @Override
   public boolean isInflated()
   {
      return CollectionsHelper.isInflated(seeds);
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      query.resolveAttribute(SEED_ID);
   }

   @Override
   public void build(NavigatorQuery query) throws WTException
   {
      List<Long> ids = new ArrayList<Long>(seeds.size());
      for (long id : seeds.toIdArray()) {
         ids.add(Long.valueOf(id));
      }
      query.getBuilder().addInCondition(SEED_ID.build(query), ids);
   }

   @Override
   public String toString()
   {
      return "seeds=" + seeds.size();
   }
}
