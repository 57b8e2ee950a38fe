/*
 * Provides static factory methods that each construct one Android platform object and return it:
 * ad-selection configs, requests and their builders, ad data and filter builders, a
 * custom-audience leave-request builder, a SurfaceControl transaction and a named
 * SurfaceSyncGroup. The methods keep no state and do not call one another, so they can be used in
 * any order.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdData;
import android.adservices.common.AdFilters;
import android.adservices.common.AdTechIdentifier;
import android.adservices.common.FrequencyCapFilters;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

/* Outlined constructor calls for classes that only exist on newer API levels. */
public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    /**
     * Overloads named m are told apart by parameter list, and the no-argument forms take suffixes
     * such as m_3 because Java cannot overload on return type alone.
     */
    public static AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static AdSelectionFromOutcomesConfig.Builder m_3() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static GetAdSelectionDataRequest.Builder m_4() {
        return new GetAdSelectionDataRequest.Builder();
    }

    public static PersistAdSelectionResultRequest.Builder m_5() {
        return new PersistAdSelectionResultRequest.Builder();
    }

    /**
     * Passes the four arguments to the builder constructor in the same order, adding no checks of
     * its own.
     */
    public static ReportEventRequest.Builder m(long adSelectionId, String eventKey, String eventData, int reportingDestinations) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, eventData, reportingDestinations);
    }

    public static ReportImpressionRequest m(long adSelectionId) {
        return new ReportImpressionRequest(adSelectionId);
    }

    /**
     * Differs from the single-argument overload only by also handing the given selection config to
     * the request.
     */
    public static ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    /**
     * Each call returns a new builder, and nothing is cached between calls.
     */
    public static UpdateAdCounterHistogramRequest.Builder m(long adSelectionId, int adEventType, AdTechIdentifier adTechIdentifier) {
        return new UpdateAdCounterHistogramRequest.Builder(adSelectionId, adEventType, adTechIdentifier);
    }

    public static AdData.Builder m_6() {
        return new AdData.Builder();
    }

    public static AdFilters.Builder m_7() {
        return new AdFilters.Builder();
    }

    public static FrequencyCapFilters.Builder m_8() {
        return new FrequencyCapFilters.Builder();
    }

    public static LeaveCustomAudienceRequest.Builder m_9() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    /**
     * Returns a fresh transaction on each call, and the caller owns it.
     */
    public static SurfaceControl.Transaction m_10() {
        return new SurfaceControl.Transaction();
    }

    /**
     * The name argument is forwarded unchanged to the sync group.
     */
    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * Empty body, so calling this has no effect. The same holds for m$1 and m$2.
     */
    public static void m_11() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
