package velverix.context.store;

/**
 * The logical tables of the SDK's cache. Every record carries the name of its table.
 */
public enum CacheTable {
	EAppPushCmpTbl, EAppInAppCmpTbl, EAppRatingCmpTbl, EAppSurveyCmpTbl, EAppFeedbackCmpTbl,
	EAppAtRiskCmpTbl, EAppFunnelCmpTbl, ECampaignHistoryTbl, ECachedApiCallsTbl,
	ELocationCachedTbl, EEventsFrequentTbl, EGeoFrequentTbl, EUserProfileTbl, EGenderFrequentTbl,
	EInterestFrequentTbl, ELocationFrequentTbl, EWifiFrequentTbl
}
