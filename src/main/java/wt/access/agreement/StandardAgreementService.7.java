package wt.access.agreement;
import com.ptc.core.meta.common.TypeIdentifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.agreement.cache.AgreementCache;
import wt.access.agreement.cache.AgreementMetaDataCacheEntry;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTSet;
import wt.lifecycle.State;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * Agreement-based authorization service; the agreement cache is shared by all instances because
 * the field is static.
 */
public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

	protected static final Logger log;

	protected static final Logger evalperformanceLog;

	private static AgreementCache agreementCache = null;

	private State approvedLifecycleState = null;

	/**
	 * Outcome of evaluating an agreement against an object's labels; only ALL_CLEARED reports true
	 * from isAllLabelsCleared, so only it grants authorization.
	 */
	private enum AuthorizedLabels {
		/**
		 * All labels were cleared.
		 */
		ALL_CLEARED(true),
		/**
		 * Some labels were cleared, but not all.
		 */
		SOME_CLEARED(false),
		/**
		 * No labels were cleared.
		 */
		NONE_CLEARED(false),

		AGREEMENT_NOT_ACTIVE(false),

		NONE_AUTHORIZED_BY_FILTER(false);

		private final boolean allLabelsCleared;

		AuthorizedLabels(boolean allLabelsCleared) {
			this.allLabelsCleared = allLabelsCleared;
		}

		/**
		 * Returns whether all labels were cleared or not.
		 * 
		 * @return <code>true</code> if all labels were cleared and <code>false</code> otherwise.
		 */
		boolean isAllLabelsCleared() {
			return allLabelsCleared;
		}
	}

	/**
	 * Checks whether a principal is authorized through agreements, using the
	 * agreement cache tiers and querying agreements when the cache misses.
	 */
	private class DefaultAgreementAuthorizationEvaluator {

		// Inputs
		private final EvaluationObject evalLabeledObject;

		private final WTPrincipal evalPrincipal;

		private final WTPrincipalReference evalPrincipalRef;

		private final AgreementsDelegateFactory relatedChangeDelegateFactory;

		// Outputs for related change checks
		private Set<AgreementMetaDataCacheEntry> relatedChangeTypeAgreementMetaData = null;

		// Local sets of agreement types and OIDS for evaluator
		private List<TypeIdentifier> evalAgreementTypesToQuery = null;

		private List<TypeIdentifier> evalCachedAgreementTypesToLookup = null;

		private Set<ObjectIdentifier> evalAgreementOidsToQuery = null;

		private List<TypeIdentifier> evalAgreementTypesToReserve = null;

		/**
		 * Get cached agreement types for this principal
		 * 
		 * @return List of TypeIdentifier representing agreement types for principal
		 */
		private List<TypeIdentifier> getCachedAgreementTypesForPrincipal() throws WTException {

			List<TypeIdentifier> agreementTypesForPrincipal = new ArrayList<TypeIdentifier>();

			if (log.isDebugEnabled()) {
					log.debug("getCachedAgreementTypesForPrincipal() - IN");
			log.debug("doing tier 1 cache lookup for principalRef: " +
					evalPrincipalRef + "; and agreement types: " + 
					evalAgreementTypesToQuery);
		}

			Map<TypeIdentifier, Boolean> agreementTypeLookupMap = agreementCache.getHasAuthorizingAgreementType(
					evalPrincipalRef,
					evalAgreementTypesToQuery);

		if (log.isDebugEnabled()) {
				log.debug("agreement types found for principal in tier 1 cache: " +
						agreementTypeLookupMap);
		}

			// A tier 1 entry of either value answers that type, so it is removed from the types to
			// query; only true values are returned as authorizing types.
			for (Map.Entry<TypeIdentifier, Boolean> nextAgreementType : agreementTypeLookupMap.entrySet()) {

			if (nextAgreementType.getValue()) {
				agreementTypesForPrincipal.add(nextAgreementType.getKey());
			}

				evalAgreementTypesToQuery.remove(nextAgreementType.getKey());
			}

			if (log.isDebugEnabled()) {
				log.debug("getCachedAgreementTypesForPrincipal() - OUT; agreementTypesForPrincipal: " +
						agreementTypesForPrincipal);
			}

			return agreementTypesForPrincipal;
		}

		/**
		 * Tier 2 lookup: for each cached type, checks the agreement oids cached for this principal
		 * through tier 3, stopping at the first agreement that authorizes.
		 */
		private boolean evaluateCachedAgreementTypesForPrincipal() throws WTException {

			boolean isAuthorized = false;

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreementTypesForPrincipal() - IN");
				log.debug("doing tier 2 cache lookup for principalRef: " +
						evalPrincipalRef + "; and agreement types: " +
						evalCachedAgreementTypesToLookup);
			}

			Map<TypeIdentifier, List<ObjectIdentifier>> agreementsForPrincipalAndTypes =
					agreementCache.getPrincipalAgreements(evalPrincipalRef,
							evalCachedAgreementTypesToLookup);

			if (log.isDebugEnabled()) {
				log.debug("agreements found for principal in tier 2 cache: " +
						agreementsForPrincipalAndTypes);
			}

			Iterator<Map.Entry<TypeIdentifier, List<ObjectIdentifier>>> typeMappedOidIterator =
					agreementsForPrincipalAndTypes.entrySet().iterator();

			// Once authorized, later entries are neither evaluated nor removed from
			// evalCachedAgreementTypesToLookup.
			while (!isAuthorized && typeMappedOidIterator.hasNext()) {

				Map.Entry<TypeIdentifier, List<ObjectIdentifier>> typeAgreementOidIds = typeMappedOidIterator.next();

				evalCachedAgreementTypesToLookup.remove(typeAgreementOidIds.getKey());

				// A type cached with an empty oid list is marked as looked up without any
				// evaluation.
				if (!typeAgreementOidIds.getValue().isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("invoking method to do tier 3 cache lookup");
					}

					isAuthorized = evaluateCachedAgreements(
							typeAgreementOidIds.getKey() /* agreementType */,
							typeAgreementOidIds.getValue() /* agreementOids */);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreementTypesForPrincipal() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * Tier 3 lookup. An oid without cached metadata is queued for the oid query, and its type
		 * is added once to the types to reserve so the fresh metadata can be cached.
		 */
		private boolean evaluateCachedAgreements(
				TypeIdentifier agreementType,
				List<ObjectIdentifier> agreementOids) throws WTException {

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreements() - IN"
						+ "; agreementType: " + agreementType
						+ "; agreementOids: " + agreementOids);
			}

			boolean isAuthorized = false;

			Iterator<ObjectIdentifier> oidIterator = agreementOids.iterator();

			while (!isAuthorized && oidIterator.hasNext()) {

				ObjectIdentifier nextAgreementOid = oidIterator.next();

				if (log.isDebugEnabled()) {
					log.debug("doing tier 3 cache lookup for agreement oid: " + nextAgreementOid);
				}

				AgreementMetaDataCacheEntry agreementMetaData = agreementCache
						.getAgreementMetaData(nextAgreementOid);

				if (log.isDebugEnabled()) {
					log.debug("agreement meta data found in tier 3 cache: "
							+ agreementMetaData);
				}

				if (agreementMetaData != null) {

					isAuthorized = canAgreementGrantAuthorization(agreementMetaData);
				}
				else {

					evalAgreementOidsToQuery.add(nextAgreementOid);

					if (!evalAgreementTypesToReserve.contains(agreementType)) {
						evalAgreementTypesToReserve.add(agreementType);
					}
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("evaluateCachedAgreements() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * Queries agreements the caches could not answer, evaluates them, and caches the results
		 * only for types whose reservation still holds after the queries.
		 */
		private boolean queryEvaluateAndCacheAgreementsForPrincipal() throws WTException {

			if (log.isDebugEnabled()) {
					log.debug("queryEvaluateAndCacheAgreementsForPrincipal() - IN");
			}

			boolean isAuthorized = false;

			HashMap<TypeIdentifier, Boolean> authorizingAgreementTypes = new HashMap<TypeIdentifier, Boolean>();
			HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>> typeToAgreementOids = new HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>>();
			Tier3_AgreementCacheEntryMap tier3CacheEntries = new Tier3_AgreementCacheEntryMap();

			Object agreementTypesReservation = null;

			// The reservation covers both the uncached types and the types whose tier 3 metadata
			// was missing.
			evalAgreementTypesToReserve.addAll(evalAgreementTypesToQuery);

			try {
				Map parentsMap = OrganizationServicesHelper.manager.parentGroupMap(this.evalPrincipal);

				if (log.isDebugEnabled()) {
					log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): reserving cache slots - evalPrincipalRef: " +
							evalPrincipalRef + "; evalAgreementTypesToReserve: " + evalAgreementTypesToReserve);
				}

				// The reservation is taken before any query so that verification after the queries
				// can tell which results may still be cached.
				agreementTypesReservation =
						agreementCache.reserveAuthorizingAgreementTypes(this.evalPrincipalRef, parentsMap, evalAgreementTypesToReserve);

				// Skipped when tier 1 answered every requested type; only the oid query below may
				// then run.
				if (!evalAgreementTypesToQuery.isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): querying agreements by principal and type");
					}

					long timeStart = System.currentTimeMillis();

					WTSet agreements = AgreementDataModelManager.getAgreements(
							this.evalPrincipal,
							parentsMap,
							evalAgreementTypesToQuery,
							approvedLifecycleState);

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): query results: " + agreements);
					}
					
			
					if (evalperformanceLog.isTraceEnabled()) {
	
						long timeEnd = System.currentTimeMillis() - timeStart;
	
						evalperformanceLog.trace("Time for first Agreement query: " + timeEnd);
					}

					Iterator pbIterator = agreements.persistableIterator();

					while (pbIterator.hasNext()) {

						AuthorizationAgreement nextAgreement = (AuthorizationAgreement) pbIterator.next();

						ObjectIdentifier nextAgreementOid = PersistenceHelper.getObjectIdentifier(nextAgreement);

						TypeIdentifier nextAgreementTypeId = nextAgreement.getTypeIdentifier();

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): nextAgreement: " +
									nextAgreement + "; nextAgreementOid: " + nextAgreementOid + "; nextAgreementTypeId: " +
									nextAgreementTypeId);
						}

						// A type with at least one returned agreement is removed here, so the
						// types left after the loop had no agreement and are cached as false
						// below.
						evalAgreementTypesToQuery.remove(nextAgreementTypeId);

						// Agreements persisted in the current transaction still take part in
						// evaluation but are kept out of the maps that feed tier 1 and tier 2.
						if (!PersistenceServerHelper.isPersistedInTransaction(nextAgreementOid)) {
							authorizingAgreementTypes.put(nextAgreementTypeId, Boolean.TRUE);

							ArrayList<ObjectIdentifier> typeAgreementOids = typeToAgreementOids
									.get(nextAgreementTypeId);

							if (typeAgreementOids == null) {
								typeAgreementOids = new ArrayList<ObjectIdentifier>();
								typeToAgreementOids.put(nextAgreementTypeId, typeAgreementOids);
							}

							typeAgreementOids.add(nextAgreementOid);
						}

						// After authorization, the loop still collects types and oids for caching
						// but evaluates no further agreements.
						if (!isAuthorized) {
							AgreementMetaDataCacheEntry agreementMetaData = agreementCache
									.getAgreementMetaData(nextAgreementOid);

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement oid: " + nextAgreementOid + "; agreement meta data found in tier 3 cache: "
										+ agreementMetaData);
							}

							if (agreementMetaData != null) {

								isAuthorized = canAgreementGrantAuthorization(agreementMetaData);
							}
							else {

								evalAgreementOidsToQuery.add(nextAgreementOid);
							}
						}
					}

					for (TypeIdentifier nextNonAuthorizingAgreementType : evalAgreementTypesToQuery) {

						authorizingAgreementTypes.put(nextNonAuthorizingAgreementType, Boolean.FALSE);

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): No agreements found for type: " + nextNonAuthorizingAgreementType);
						}
					}
				}

				// Runs only when nothing has authorized yet and some agreements lack tier 3
				// metadata.
				if (!isAuthorized && !evalAgreementOidsToQuery.isEmpty()) {

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): querying agreements by oid");
					}

					long timeStart = System.currentTimeMillis();

					Map<AuthorizationAgreement, List<AgreementAuthorizedObject>> agreements = AgreementDataModelManager.getAgreements(
							approvedLifecycleState,
							evalAgreementOidsToQuery,
							true);

					if (log.isDebugEnabled()) {
						log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): query results: " + agreements);
					}

					if (evalperformanceLog.isTraceEnabled()) {

						long timeEnd = System.currentTimeMillis() - timeStart;

						evalperformanceLog.trace("Time for second Agreement query: " + timeEnd);
					}

					for (Map.Entry<AuthorizationAgreement, List<AgreementAuthorizedObject>> agreementAndAuthObjects : agreements.entrySet()) {

						AuthorizationAgreement nextAgreement = agreementAndAuthObjects.getKey();

						ObjectIdentifier nextAgreementOid = PersistenceHelper.getObjectIdentifier(nextAgreement);

						boolean isPersistedInTransaction = PersistenceServerHelper.isPersistedInTransaction(nextAgreementOid);

						TypeIdentifier nextAgreementTypeId = nextAgreement.getTypeIdentifier();

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): nextAgreement: " +
									nextAgreement + "; nextAgreementOid: " + nextAgreementOid + "; nextAgreementTypeId: " +
									nextAgreementTypeId);
						}

						// The result can also hold agreements that were not requested; those only
						// add later-version info to the tier 3 entries and get no entry of their
						// own.
						if (evalAgreementOidsToQuery.contains(nextAgreementOid)) {

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement matched agreement oid query.");
							}

							if (!isPersistedInTransaction) {
								authorizingAgreementTypes.put(nextAgreementTypeId, Boolean.TRUE);
							}

							tier3CacheEntries.put(nextAgreement,
									getAgreementMetaDataCacheAuthObjectTargets(agreementAndAuthObjects.getValue()),
									isPersistedInTransaction);
						}
						else {

							if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): agreement matched master for an agreement returned by agreement oid query.");
							}
						}
					}

					if (!agreements.isEmpty()) {

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): updating tier 3 cache entries for agreement oid query with later agreement version info.");
						}

						tier3CacheEntries.addLaterAgreementVersionInfo(agreements.keySet());
					}

					// The oid query decides authorization through the collected tier 3 entries,
					// not through the results of earlier evaluations.
					isAuthorized = tier3CacheEntries.isAuthorizationGranted();
				}

				// Tier 3 entries are cached only when at least one tier 1 type result exists and
				// survives verification.
				if (!authorizingAgreementTypes.isEmpty()) {

					// The lock spans verification and all writes, so a reservation cannot be
					// invalidated between the check and the put.
					agreementCache.lock();

					try {

						List<TypeIdentifier> validTypesToCache = agreementCache.verifyReservedAuthorizingAgreementTypes(
								this.evalPrincipalRef,
								evalAgreementTypesToReserve,
								agreementTypesReservation);

						if (log.isDebugEnabled()) {
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): There are tier 1 cache entries to cache.");
							log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Types reserved in cache: " +
									evalAgreementTypesToReserve + "; validTypesToCache: " +
									validTypesToCache);
						}

						// Types not returned by verification are dropped from both maps, so their
						// results are never written to the cache.
						for (Iterator<TypeIdentifier> nextAuthType = authorizingAgreementTypes.keySet()
								.iterator(); nextAuthType.hasNext();) {
							TypeIdentifier typeIdentifier = nextAuthType.next();
							if (!validTypesToCache.contains(typeIdentifier)) {
								nextAuthType.remove();
								typeToAgreementOids.remove(typeIdentifier);
							}
						}

						if (!authorizingAgreementTypes.isEmpty()) {
							// With no oids to cache, only tier 1 entries are written.
							if (!typeToAgreementOids.isEmpty()) {

								if (log.isDebugEnabled()) {
									log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 1 and tier 2 cache entries for principal: " +
											evalPrincipalRef);
								}

								agreementCache.putAuthorizingAgreementTypesAndOids(
										this.evalPrincipalRef,
										parentsMap,
										authorizingAgreementTypes,
										typeToAgreementOids);
							}
							else {

								if (log.isDebugEnabled()) {
								log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 1 cache entries for principal: " +
										evalPrincipalRef);
								}

								agreementCache.putAuthorizingAgreementTypes(
										this.evalPrincipalRef,
										parentsMap,
										authorizingAgreementTypes);
							}

							if (!tier3CacheEntries.isEmpty()) {

								if (log.isDebugEnabled()) {
									log.debug("queryEvaluateAndCacheAgreementsForPrincipal(): Caching tier 3 cache entries");
								}

								// Entries are limited to the verified types.
								tier3CacheEntries.cacheEntries(validTypesToCache);
							}
						}
					}
					finally {
						agreementCache.unlock();
					}
				}

			}
			finally {

				// Released on every path, including exceptions. It is still null when
				// parentGroupMap or the reservation call failed, and then nothing is released.
				if (agreementTypesReservation != null) {
					agreementCache.removeReservedAuthorizingAgreementTypes(
							this.evalPrincipalRef,
							evalAgreementTypesToReserve,
							agreementTypesReservation);
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("queryEvaluateAndCacheAgreementsForPrincipal() - OUT; isAuthorized: " +
						isAuthorized);
			}

			return isAuthorized;
		}

		/**
		 * This method determines whether the agreement associated with the
		 * meta data provided may grant authorization to the principal
		 * associated with this instance.
		 * 
		 * @return boolean indicating whether or not authorization may be granted.
		 */
		private boolean canAgreementGrantAuthorization(AgreementMetaDataCacheEntry agreementMetaData)
				throws WTException {

			if (log.isDebugEnabled()) {
				log.debug("canAgreementGrantAuthorization() - IN; agreementMetaData: " + agreementMetaData);
			}

			boolean returnResult = false;

			try {

				if (agreementMetaData != null) {

					long timeStart = System.currentTimeMillis();
					// The third argument is passed as true on this path.
					AuthorizedLabels evalResult = isAuthorizationGrantedByAgreement(evalLabeledObject, agreementMetaData,
							true);

					if (evalperformanceLog.isTraceEnabled()) {

						long timeEnd = System.currentTimeMillis() - timeStart;
						evalperformanceLog.trace("Time to do regular agreement eval: " + timeEnd);
					}

					if (log.isDebugEnabled()) {
						log.debug(
								"canAgreementGrantAuthorization() - Checking SecurityLabeled object; evalResult: " +
										evalResult);
					}

					// An agreement that clears no labels can still matter when it covers the
					// object's related change type; such agreements are collected for the related
					// change checks.
					if (evalResult == AuthorizedLabels.NONE_CLEARED) {
						if (relatedChangeDelegateFactory != null
								&& agreementMetaData.containsRelatedChangeObjectType(this.evalLabeledObject.getSecurityLabeledObject())) {
							relatedChangeTypeAgreementMetaData.add(agreementMetaData);
						}
					}

					// SOME_CLEARED, AGREEMENT_NOT_ACTIVE and NONE_AUTHORIZED_BY_FILTER also deny
					// here.
					returnResult = evalResult.isAllLabelsCleared();
				}
			}
			catch (AgreementSeriesUnmatchedException e) {

				// The agreement is restored only so the error log can show it; authorization is
				// denied either way.
				AuthorizationAgreement agreement = (AuthorizationAgreement) PersistenceServerHelper.manager
						.restore(ObjectIdentifier.newObjectIdentifier(AuthorizationAgreement.class,
								agreementMetaData.getAgreementId()));

				log.error(new StringBuilder()
						.append("canAgreementGrantAuthorization() - ERROR: The multilevel series for this security labeled object does not match the multilevel series stored in the agreement, so authorization was not granted. To fix this error, an agreement administrator must edit the agreement by removing this security labeled object, and adding it back again with the correct version range.\n")
						.append("Agreement: ").append(agreement).append("\n")
						.append("SecurityLabeled object: ").append(this.evalLabeledObject).append("\n")
						.append("SecurityLabeled series name: ").append(e.getCurrentMultilevelSeriesName())
						.append("\n").append("AgreementAuthorizedObject series name: ")
						.append(e.getExpectedMultilevelSeriesName()).toString());

				returnResult = false;
			}

			if (log.isDebugEnabled()) {
				log.debug("canAgreementGrantAuthorization() - OUT; returnResult: " + returnResult);
			}

			return returnResult;
		}

	}
}
