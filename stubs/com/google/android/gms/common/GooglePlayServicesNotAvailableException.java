// Replacement for Google Play services' "services not available" exception (a plain checked exception).
package com.google.android.gms.common;

/**
 * Carries no error code, unlike the library's exception.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
