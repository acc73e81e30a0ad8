package com.dranoto.sdk;

/**
 * Marks a part of the SDK that is made once and reached through its getInstance().
 */
public interface SdkModule {
}
