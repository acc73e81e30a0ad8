// Replacement for Google Play services' "services need repair" exception (a plain checked exception).
package com.google.android.gms.common;

/**
 * Carries no status code or repair intent, unlike the library's exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
