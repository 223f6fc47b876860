package wt.build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.conflict.MessageServerHelper;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.method.MethodContext;
import wt.services.StandardManager;
import wt.util.LocalizableMessage;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Resolves build rules from requested sources and targets into the targets to rebuild, then builds
 * them. Resolution runs source filtering, rule lookup, paring, access checks and validation, in
 * that order.
 */
public class  StandardBuildService  extends  StandardManager   implements BuildService , Serializable
{
  private static final EPMLogger logger = EPMLogger.getLogger( StandardBuildService .class );

  @Override
  public QueryResult buildTargetsForSource( WTCollection alwaysBuildObjs , WTCollection buildIfNotAlreadyBuiltObjs , BuildResolverDelegate [ ] buildResolverDelegate , ConfigSpec configSpec ) throws WTException , NoRulesToBuildException {
    if ( logger .isTraceEnabled() ) {
      logger .trace( "Entering buildTargetsForSource with alwaysBuildObjs = " + alwaysBuildObjs + " buildIfNotAlreadyBuiltObjs = " + buildIfNotAlreadyBuiltObjs + " buildResolverDelegate = " + buildResolverDelegate + " and configSpec = " + configSpec );
    }

    // Element 0 holds the always-build targets and element 1 the build-if-not-already-built
    // targets; the array always has length 2. Passing true posts the ignored-sources info message
    // to the message server.
    WTCollection [ ] args = getTargetsToBuildForSources( alwaysBuildObjs , buildIfNotAlreadyBuiltObjs , true );

    WTCollection alwaysBuildTargets = args [ 0 ];
    WTCollection buildIfNotAlreadyBuildTargets = args [ 1 ];

    QueryResult result = new QueryResult();

    if ( ( !alwaysBuildTargets.isEmpty() ) || ( !buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTValuedMap tempResult = buildTarget( alwaysBuildTargets , buildIfNotAlreadyBuildTargets , buildResolverDelegate , configSpec );

      WTCollection c = tempResult.wtValues();

      result = EPMHelper.toQueryResult( c );
    }

    if ( logger .isTraceEnabled() ) {
      logger .trace( "leaving buildTargetsForSource with result = " + new WTHashSet( result ) );
    }

    return result;
  }

  /**
   * Resolves the requested sources and targets into two sets: the targets to always build
   * and the targets to build only if not already built.
   */
  private static WTCollection [ ] getTargetsToBuildForSources( WTCollection alwaysBuildObjs , WTCollection buildIfNotAlreadyBuiltObjs , boolean addMessages ) throws WTException {
    BuildDelegateFactory buildDelegateFactory = new BuildDelegateFactory();

    WTHashSet alwaysBuildTargets = new WTHashSet();
    if ( ( alwaysBuildObjs != null ) && ( !alwaysBuildObjs.isEmpty() ) ) {
      WTCollection userWants = alwaysBuildObjs.subCollection( BuildTarget.class , true );
      alwaysBuildTargets.addAll( userWants );
    }

    WTHashSet buildIfNotAlreadyBuildTargets = new WTHashSet();
    if ( ( buildIfNotAlreadyBuiltObjs != null ) && ( !buildIfNotAlreadyBuiltObjs.isEmpty() ) ) {
      WTCollection userWants = buildIfNotAlreadyBuiltObjs.subCollection( BuildTarget.class , true );
      buildIfNotAlreadyBuildTargets.addAll( userWants );
    }

    if ( ( !alwaysBuildTargets.isEmpty() ) || ( !buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTHashSet requestedTargets = new WTHashSet();
      requestedTargets.connectAll( alwaysBuildTargets );
      requestedTargets.connectAll( buildIfNotAlreadyBuildTargets );

      BuildTarget [ ] buildTargets = (BuildTarget[]) requestedTargets .toArray( new BuildTarget [ 0 ] );
      Map buildTargetDelegateMap = buildDelegateFactory.getBuildTargetDelegateMap( buildTargets );

      for ( BuildTargetDelegate buildTargetDelegate : (Set<BuildTargetDelegate>) buildTargetDelegateMap.keySet() ) {
        Object [ ] buildTargetsPerDelegate = (Object[]) buildTargetDelegateMap.get( buildTargetDelegate );

        // The delegate returns the targets it wants dropped, and they are removed from both sets.
        WTCollection ignoredTargets = buildTargetDelegate.filterBuildTargets( new WTHashSet( Arrays .asList( buildTargetsPerDelegate ) ) );
        alwaysBuildTargets.removeAll( ignoredTargets );
        buildIfNotAlreadyBuildTargets.removeAll( ignoredTargets );
      }
    }

    WTHashSet unresolvedTargets = new WTHashSet();
    ArrayList dataErrors = new ArrayList();

    WTMessage message = null;
    WTMessage messageTwo = null;
    Object [ ] args = null;

    WTCollection ignoredSources = new WTHashSet();

    WTHashSet alwaysBuildSources = new WTHashSet();
    if ( alwaysBuildObjs != null ) {
      alwaysBuildSources.addAll( alwaysBuildObjs.subCollection( BuildSource.class , true ) );
    }

    WTHashSet buildIfNotAlreadyBuiltSources = new WTHashSet();
    if ( buildIfNotAlreadyBuiltObjs != null ) {
      buildIfNotAlreadyBuiltSources.addAll( buildIfNotAlreadyBuiltObjs.subCollection( BuildSource.class , true ) );
    }

    if ( ( !alwaysBuildSources.isEmpty() ) || ( !buildIfNotAlreadyBuiltSources.isEmpty() ) ) {
      WTHashSet requestedSources = new WTHashSet();
      requestedSources.addAll( alwaysBuildSources );
      requestedSources.addAll( buildIfNotAlreadyBuiltSources );

      BuildSource [ ] buildSources = (BuildSource[]) requestedSources .toArray( new BuildSource [ 0 ] );
      Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

      for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
        Object [ ] args2 = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

        // Each delegate returns the sources it rejects; rejections from all delegates are
        // collected before any removal.
        ignoredSources.addAll( buildSourceDelegate.filterBuildSources( new WTHashSet( Arrays .asList( args2 ) ) ) );
      }

      if ( !ignoredSources.isEmpty() ) {
        buildIfNotAlreadyBuiltSources.removeAll( ignoredSources );

        alwaysBuildSources.removeAll( ignoredSources );
        // Message 44 is kept even when addMessages is false, because it is reused in the
        // NoRulesToBuildException below.
        LocalizableMessage displayIdentifiers = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( ignoredSources ) ) );

        args = new Object [ ] { displayIdentifiers };
        message = new WTMessage( "wt.build.buildResource" , "44" , args );
        if ( addMessages ) {
          MessageServerHelper .addInfoMessage( message , null );
        }
        if ( logger .isDebugEnabled() ) {
          logger .debug( "ignoring unverified sources = " + ignoredSources );
        }
      }
    }
    WTCollection buildRules = new WTHashSet();
    if ( ( !alwaysBuildSources.isEmpty() ) || ( !buildIfNotAlreadyBuiltSources.isEmpty() ) ) {
      WTHashSet requestedSources = new WTHashSet();
      requestedSources.addAll( alwaysBuildSources );
      requestedSources.addAll( buildIfNotAlreadyBuiltSources );

      BuildSource [ ] buildSources = (BuildSource[]) requestedSources .toArray( new BuildSource [ 0 ] );
      // The delegate map is rebuilt because ignored sources were removed after the first map was
      // made.
      Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

      for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
        Object [ ] buildSourcesPerDelegate = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

        WTHashSet alwaysBuildSourcesPerDelegate = new WTHashSet();
        WTHashSet buildIfNotAlreadyBuiltSourcesPerDelegate = new WTHashSet();

        for ( int i = 0; i < buildSourcesPerDelegate.length; i++ ) {
          BuildSource buildSource = (BuildSource) buildSourcesPerDelegate[i];

          // A source requested in both sets is treated as always-build only, because of the
          // else-if.
          if ( alwaysBuildSources.contains( buildSource ) ) {
            alwaysBuildSourcesPerDelegate.add( buildSource );
          }
          else if ( buildIfNotAlreadyBuiltSources.contains( buildSource ) ) {
            buildIfNotAlreadyBuiltSourcesPerDelegate.add( buildSource );
          }

        }

        // The delegates fill unresolvedTargets and dataErrors. Both are read only when no rule
        // resolves a target.
        WTCollection rulesPerDelegate = buildSourceDelegate.getRulesToBeBuildForSources( alwaysBuildSourcesPerDelegate , buildIfNotAlreadyBuiltSourcesPerDelegate , true , unresolvedTargets , dataErrors );

        buildRules.addAll( rulesPerDelegate );
      }
    }

    WTHashSet targetsToBuild = new WTHashSet();
    // One map, keyed by persisted object id, holds the local-build flag: first for each source
    // with a rule, later for each target.
    HashMap buildLocally = new HashMap( buildRules.size() );
    WTKeyedHashMap targetSources = null;

    WTHashSet sourcesToBuild = new WTHashSet();

    Iterator iterator = buildRules.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildRule buildRule = (BuildRule) iterator.next();

      sourcesToBuild.add( buildRule.getBuildSource() );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "filteredSources = " + sourcesToBuild );
    }

    iterator = sourcesToBuild.persistableIterator();

    ValidateSourceForBuildDelegate [ ] validateSourceForBuildDelegates = null;
    SourceRequiresLocalBuildDelegate [ ] sourceLocalBuildDelegates = null;
    boolean sourceLocalBuild = false;

    while ( iterator.hasNext() ) {
      BuildSource buildSource = (BuildSource) iterator.next();

      // validateSourceForBuild returns nothing, so a delegate can only reject a source by
      // throwing. That aborts the whole request.
      validateSourceForBuildDelegates = buildDelegateFactory.getValidateSourceForBuildDelegates( buildSource );
      for ( int i = 0; i < validateSourceForBuildDelegates.length; i++ ) {
        validateSourceForBuildDelegates[i].validateSourceForBuild( buildSource );
      }

      sourceLocalBuildDelegates = buildDelegateFactory.getSourceRequiresLocalBuildDelegates( buildSource );
      sourceLocalBuild = false;
      for ( int i = 0; i < sourceLocalBuildDelegates.length; i++ ) {
        // Because || short-circuits, once one delegate requires a local build, the remaining
        // delegates are not asked.
        sourceLocalBuild = ( ( sourceLocalBuild ) || ( sourceLocalBuildDelegates[i].localBuildRequired( buildSource ) ) );
      }

      buildLocally .put( new Long( PersistenceHelper .getObjectIdentifier( buildSource ) .getId() ) , new Boolean( sourceLocalBuild ) );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "buildLocally = " + buildLocally );
    }

    args = null;

    WTHashSet sourcesInDifferentSolution = new WTHashSet();

    targetSources = new WTKeyedHashMap();
    iterator = buildRules.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildRule buildRule = (BuildRule) iterator.next();
      BuildSource source = buildRule.getBuildSource();
      BuildTarget target = buildRule.getBuildTarget();

      // A rule whose source and target lie in different solutions is dropped and its source
      // reported with message 58. Rules where either side is not WTContained are always kept.
      if ( ( ( source instanceof WTContained ) ) && ( ( target instanceof WTContained ) ) && ( !EPMContainerHelper .isSameSolution( ((WTContained) source) .getContainerReference(), ((WTContained) target) .getContainerReference() ) ) )
      {
        sourcesInDifferentSolution.add( source );
      }
      else {
        // Collects every source per target. A target enters targetsToBuild the first time any kept
        // rule names it.
        WTCollection sources = (WTCollection) targetSources .get( target );

        if ( sources == null ) {
          sources = new WTHashSet();
          targetSources .put( target , sources );
          targetsToBuild.add( target );
        }

        sources.add( source );
      }
    }

    if ( !sourcesInDifferentSolution.isEmpty() ) {
      LocalizableMessage wtmc = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( sourcesInDifferentSolution ) ) );

      args = new Object [ ] { wtmc };
      messageTwo = new WTMessage( "wt.build.buildResource" , "58" , args );
    }

    iterator = targetsToBuild.persistableIterator( BuildTarget.class , true );
    while ( iterator.hasNext() ) {
      BuildTarget buildTarget = (BuildTarget) iterator.next();
      boolean shouldBuildLocally = false;

      // Every source here came from a rule, so it has a buildLocally entry and the unboxing cannot
      // see null. A target builds locally if any one of its sources requires it.
      Iterator sourceIter = ((WTCollection) targetSources .get( buildTarget )).persistableIterator( BuildSource.class , true );
      while ( sourceIter.hasNext() ) {
        BuildSource source = (BuildSource) sourceIter.next();

        Boolean sourceLocal = (Boolean) buildLocally .get( new Long( PersistenceHelper .getObjectIdentifier( source ) .getId() ) );

        if ( sourceLocal .booleanValue() ) {
          shouldBuildLocally = true;
          break;
        }
      }

      buildLocally .put( new Long( PersistenceHelper .getObjectIdentifier( buildTarget ) .getId() ) , new Boolean( shouldBuildLocally ) );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "buildLocally = " + buildLocally );
      logger .debug( "targetsToBuild = " + targetsToBuild );
    }

    args = null;

    // Nothing to build: no rule produced a target and no directly requested target survived
    // filtering. The requested objects not accounted for by a rule, an ignored source or an
    // unresolved target are listed in message 59.
    if ( ( targetsToBuild.size() < 1 ) && ( alwaysBuildTargets.isEmpty() ) && ( buildIfNotAlreadyBuildTargets.isEmpty() ) ) {
      WTHashSet resolvedSources = new WTHashSet();

      iterator = buildRules.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildRule buildRule = (BuildRule) iterator.next();

        resolvedSources.add( buildRule.getBuildSource() );
      }

      resolvedSources.addAll( ignoredSources );
      resolvedSources.addAll( unresolvedTargets );

      WTHashSet requestedSources = new WTHashSet();
      if ( alwaysBuildObjs != null ) {
        requestedSources.addAll( alwaysBuildObjs );
      }
      if ( buildIfNotAlreadyBuiltObjs != null ) {
        requestedSources.addAll( buildIfNotAlreadyBuiltObjs );
      }

      ArrayList v = new ArrayList();
      iterator = requestedSources.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildSource buildSource = (BuildSource) iterator.next();
        if ( !resolvedSources.contains( buildSource ) ) {
          v.add( IdentityFactory .getDisplayIdentity( buildSource ) );
        }
      }

      WTMessage noRulesMessage = null;
      if ( !v.isEmpty() ) {
        args = new Object [ ] { new LocalizableMessageCollection( v ) };
        noRulesMessage = new WTMessage( "wt.build.buildResource" , "59" , args );
      }

      // Message order is: no rules (59), ignored sources (44), different solution (58), then
      // delegate data errors. args stays null when there are no messages.
      ArrayList messages = new ArrayList();
      if ( noRulesMessage != null )
        messages.add( noRulesMessage );
      if ( message != null )
        messages.add( message );
      if ( messageTwo != null )
        messages.add( messageTwo );
      if ( !dataErrors.isEmpty() ) {
        messages.addAll( dataErrors );
      }
      args = null;
      if ( !messages.isEmpty() ) {
        args = messages.toArray( new Object [ 0 ] );
      }

      throw new NoRulesToBuildException( args );
    }

    WTHashSet notCheckedOutIterations = new WTHashSet();

    iterator = targetsToBuild.persistableIterator();
    while ( iterator.hasNext() ) {
      BuildTarget buildTarget = (BuildTarget) iterator.next();
      // Only latest iterations that are not checked out are collected. Their locks are looked up
      // so the pare delegates can read them.
      if ( ( VersionControlHelper .isLatestIteration( (Iterated) buildTarget ) ) && ( !WorkInProgressHelper .isCheckedOut( (Workable) buildTarget ) ) ) {
        notCheckedOutIterations.add( buildTarget );
      }

    }

    // The locked iterations are made available in the method context while the pare delegates run
    WTCollection checkedOutObjects = null;
    // The context entry lives only while the pare delegates run. The finally block uses the same
    // size test, and the set is not changed in between, so the entry is removed exactly when it
    // was added.
    if ( notCheckedOutIterations .size() > 0 ) {
      checkedOutObjects = WorkInProgressHelper.service.getLocked( notCheckedOutIterations );

      MethodContext.getContext().put( "StandardBuildService.IterationOnBranchCheckedOut", checkedOutObjects );
    }

    if ( logger .isDebugEnabled() ) {
      logger .debug( "notCheckedOutTargets = " + notCheckedOutIterations );
    }
    try
    {
      WTHashSet pareTargets = new WTHashSet();

      // The snapshot is taken before paring, and removals happen only after the loop. Every
      // delegate therefore sees the full target set, whatever order it is called in.
      QueryResult allTargets = EPMHelper.toQueryResult( targetsToBuild );

      iterator = targetsToBuild.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildTarget buildTarget = (BuildTarget) iterator.next();
        PareTargetDelegate [ ] pareTargetDelegates = buildDelegateFactory.getPareTargetDelegates( buildTarget );
        boolean keepTarget = false;
        // A target survives if any pare delegate keeps it. A target with no pare delegates is
        // always pared.
        for ( int i = 0; i < pareTargetDelegates.length; i++ ) {
          if ( pareTargetDelegates[i].keepTarget( buildTarget , allTargets ) ) {
            keepTarget = true;
          }
        }
        if ( !keepTarget ) {
          pareTargets.add( buildTarget );
        }
      }

      iterator = pareTargets.persistableIterator();
      while ( iterator.hasNext() ) {
        targetsToBuild.remove( (BuildTarget) iterator.next() );
      }
    }
    finally {
      if ( notCheckedOutIterations .size() > 0 ) {
        MethodContext.getContext().remove( "StandardBuildService.IterationOnBranchCheckedOut" );
      }
    }
    if ( logger .isDebugEnabled() ) {
      logger .debug( "targetsToBuild = " + targetsToBuild );
    }

    // When access to any target is lacking, this branch always throws. Targets returned by
    // filterObjects are removed, and the sources of the targets that remain are named in error 42.
    if ( !AccessControlHelper .manager.hasAccess( targetsToBuild , AccessPermission.MODIFY ) ) {
      QueryResult qr = AccessControlHelper .manager.filterObjects( EPMHelper.toQueryResult( targetsToBuild ) , AccessPermission.MODIFY );

      while ( qr.hasMoreElements() ) {
        BuildTarget target = (BuildTarget) qr.nextElement();
        targetsToBuild.remove( target );
      }
      WTHashSet deniedSources = new WTHashSet();

      Iterator i = buildRules.persistableIterator();
      while ( i.hasNext() ) {
        BuildRule buildRule = (BuildRule) i.next();
        BuildSource source = buildRule.getBuildSource();
        BuildTarget target = buildRule.getBuildTarget();
        if ( targetsToBuild.contains( target ) ) {
          deniedSources.add( source );
        }
      }

      LocalizableMessage lm = new LocalizableMessageCollection( Arrays .asList( IdentityFactory .getDisplayIdentifiers( deniedSources ) ) );

      args = new Object [ ] { lm };
      throw new WTException( "wt.build.buildResource" , "42" , args );
    }

    iterator = targetsToBuild.persistableIterator();
    ValidateTargetForBuildDelegate [ ] validateTargetForBuildDelegates = null;
    while ( iterator.hasNext() ) {
      BuildTarget target = (BuildTarget) iterator.next();

      validateTargetForBuildDelegates = buildDelegateFactory.getValidateTargetForBuildDelegates( target );
      for ( int i = 0; i < validateTargetForBuildDelegates.length; i++ ) {
        validateTargetForBuildDelegates[i].validateTargetForBuild( target );
      }

      // The entry exists because every target in targetsToBuild was given a flag when local builds
      // were resolved.
      if ( ((Boolean)buildLocally . get( new Long( PersistenceHelper .getObjectIdentifier( target ) .getId() ) )).booleanValue() ) {
        // The target must support a local build whenever any of its sources requires one. The
        // delegates reject it by throwing.
        TargetSupportsLocalBuildDelegate [ ] targetSupportsLocalBuildDelegates = buildDelegateFactory.getTargetSupportsLocalBuildDelegates( target );

        for ( int i = 0; i < targetSupportsLocalBuildDelegates.length; i++ ) {
          targetSupportsLocalBuildDelegates[i].validateTargetForLocalBuild( target );
        }
      }
    }
    // Rule-derived targets are sorted into the two sets here. A target goes to always-build when a
    // rule from an always-build source produces it, and to build-if-not-already-built otherwise.
    if ( targetsToBuild.size() > 0 ) {
      WTHashSet alwaysBuildTargetsPerDelegate = new WTHashSet();

      if ( ( alwaysBuildObjs != null ) && ( !alwaysBuildObjs.isEmpty() ) ) {
        WTHashSet alwaysBuildSourcesPerDelegate = new WTHashSet();
        alwaysBuildSourcesPerDelegate.addAll( alwaysBuildObjs.subCollection( BuildSource.class , true ) );

        if ( !alwaysBuildSourcesPerDelegate.isEmpty() ) {
          BuildSource [ ] buildSources = (BuildSource[]) alwaysBuildSourcesPerDelegate .toArray( new BuildSource [ 0 ] );
          Map buildSourceDelegateMap = buildDelegateFactory.getBuildSourceDelegateMap( buildSources );

          for ( BuildSourceDelegate buildSourceDelegate : (Set<BuildSourceDelegate>) buildSourceDelegateMap.keySet() ) {
            Object [ ] buildSourcesPerDelegate = (Object[]) buildSourceDelegateMap.get( buildSourceDelegate );

            WTCollection rulesPerDelegate = buildSourceDelegate.getBuildRuleForSources( new WTHashSet( Arrays .asList( buildSourcesPerDelegate ) ) , buildRules );

            Iterator iterator4 = rulesPerDelegate.persistableIterator();
            while ( iterator4.hasNext() ) {
              BuildRule buildRule = (BuildRule) iterator4.next();

              alwaysBuildTargetsPerDelegate.add( buildRule.getBuildTarget() );
            }
          }
        }
      }
      iterator = buildRules.persistableIterator();
      while ( iterator.hasNext() ) {
        BuildRule buildRule = (BuildRule) iterator.next();

        BuildTarget buildTarget = buildRule.getBuildTarget();

        if ( targetsToBuild.contains( buildTarget ) ) {
          if ( alwaysBuildTargetsPerDelegate.contains( buildTarget ) ) {
            alwaysBuildTargets.add( buildTarget );
          }
          else {
            buildIfNotAlreadyBuildTargets.add( buildTarget );
          }
        }

      }

      if ( logger .isDebugEnabled() ) {
        logger .debug( "alwaysBuildTargets = " + alwaysBuildTargets );

        logger .debug( "buildIfNotAlreadyBuildTargets = " + buildIfNotAlreadyBuildTargets );
      }
    }

    return new WTCollection [ ] { alwaysBuildTargets, buildIfNotAlreadyBuildTargets };
  }
  /**
   * A null collection is rejected with message 0 naming "sources". Every object is passed as
   * always-build, with an empty build-if-not-already-built set.
   */
  @Override
  public QueryResult buildTargetsForSource( WTCollection buildObjs , ConfigSpec configSpec ) throws WTException , NoRulesToBuildException {
    if ( buildObjs == null ) {
      Object [ ] args = new Object [ ] { "sources" };

      throw new WTException( "wt.build.buildResource" , "0" , args );
    }

    return buildTargetsForSource( buildObjs , new WTHashSet() , configSpec );
  }
  @Override
  public QueryResult buildTargetMaster( BuildTargetMaster [ ] targetMasters ) throws WTException {
    if ( targetMasters == null ) {
      Object [ ] args = new Object [ ] { "targetMasters" };

      throw new WTException( "wt.build.buildResource" , "0" , args );
    }

    WTCollection buildTargets = buildTargetMaster( new WTArrayList( Arrays .asList( targetMasters ) ) );

    QueryResult qr = new QueryResult();

    Iterator iterator = buildTargets.persistableIterator();

    while ( iterator.hasNext() ) {
      qr.getObjectVectorIfc().addElement( iterator.next() );
    }

    return qr;
  }
}
