/*
 * Base type and access point for the notice module: getInstance returns one shared
 * DefaultNoticeController, built when the holder class is first loaded. The base methods only
 * throw a NullPointerException, so every call has to reach the subclass overrides, and the
 * package-private constructor keeps subclasses inside this package.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;

import com.dranoto.sdk.SdkModule;
import com.dranoto.sdk.fragment.BaseSdkFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.SdkGlobals;

public class NoticeController extends SdkGlobals implements SdkModule {

    public static NoticeController getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance even under concurrent first calls.
     */
    private static class InstanceHolder {
        private static final NoticeController instance;

        static {
            instance = new DefaultNoticeController();
        }
    }

    NoticeController() {
    }

    public void setSecondNotice(GetGameInformation.Data.NoticeObject ntc) {
        throw null;
    }

    public boolean showNotices(final Activity activity, final BaseSdkFragment.FragmentResultListener listener) {
        throw null;
    }

    public void setFirstNotice(GetGameInformation.Data.NoticeObject ntc) {
        throw null;
    }

    public boolean hasNotice() {
        throw null;
    }
}
