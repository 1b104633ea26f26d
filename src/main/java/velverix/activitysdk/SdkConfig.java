/*
 * Holds four mutable SDK settings behind plain getters and setters with no validation: three
 * boolean flags that all start true, and a GCM sender id string.
 */
package velverix.activitysdk;

import velverix.ruleengine.pushmanager.GcmRegistrar;

public class SdkConfig {
    private boolean ruleEngineEventAllowed = true;
    private boolean analyticsTrackingAllowed = true;
    /**
     * Copied from GcmRegistrar.senderId when an SdkConfig is created; a later change to either one
     * does not reach the other.
     */
    private String gcmSenderId = GcmRegistrar.senderId;
    private boolean debuggingAllowed = true;

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        analyticsTrackingAllowed = allowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        debuggingAllowed = allowed;
    }

    public void setGcmSenderId(String senderId) {
        gcmSenderId = senderId;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        ruleEngineEventAllowed = allowed;
    }
}
