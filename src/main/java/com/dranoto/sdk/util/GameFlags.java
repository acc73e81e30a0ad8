/*
 * Returns true when any bit of flag is set in the current game's SDK log flag, and false while the
 * SDK state or the game info is missing.
 */
package com.dranoto.sdk.util;

public class GameFlags {

    public static boolean hasFlag(int flag) {
        return SdkGlobals.getSdkState() != null
                && SdkGlobals.getSdkState().getGameInfo() != null
                && (flag & SdkGlobals.getSdkState().getGameInfo().getSdkLogFlag()) != 0;
    }
}
