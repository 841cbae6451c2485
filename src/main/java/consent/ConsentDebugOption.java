/*
 * Debug options sent with a consent request; ConsentInfoFactory maps debug geography values onto
 * these.
 */
package consent;

public enum ConsentDebugOption {
    DEBUG_PARAM_UNKNOWN,
    ALWAYS_SHOW,
    GEO_OVERRIDE_EEA,
    GEO_OVERRIDE_REGULATED_US_STATE,
    GEO_OVERRIDE_OTHER,
    GEO_OVERRIDE_NON_EEA,
    PREVIEWING_DEBUG_MESSAGES
}
