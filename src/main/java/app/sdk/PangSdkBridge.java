/*
 * Static wrappers that pass game events (channel enter and leave, level-up, name change, game
 * finish) to the PangSdk singleton, and set up its init, language and push flags. Language and
 * push values come from PreferenceStore, so they reflect what the game last saved under
 * SettingLanguage and SettingPush. initSdk is the only place init is called, and applyLanguage and
 * updatePushSettings also run after each login through LoginBridge.
 */
package app.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dranoto.sdk.PangSdk;

import org.cocos2dx.cpp.AppActivity;

public class PangSdkBridge {

    /**
     * Forwards to leaveChannel and takes no role name.
     */
    public static void channelLevel()
    {
        Log.d("legend","channelLevel");

        PangSdk.getInstance().leaveChannel();
    }

    public static void notifyLevelup(int currentLevel)
    {
        Log.d("legend","notifyLevelup: "+currentLevel);

        PangSdk.getInstance().notifyLevelUp(currentLevel);
    }

    public static void channelEnter(String RoleName)
    {
        Log.d("legend","channelEnter: "+RoleName);

        PangSdk.getInstance().enterChannel(RoleName);
    }

    public static void notifyChangeName(String RoleNameOld,String RoleNameNew)
    {
        Log.d("legend","notifyChangeName: "+RoleNameOld+","+RoleNameNew);

        PangSdk.getInstance().notifyChangedCharacterName(RoleNameOld, RoleNameNew);
    }

    public static void gameFinish()
    {
        PangSdk.getInstance().gameFinish(AppActivity.activity);
    }

    public static void openCustomerService(String userId) {

        // Any value other than 1, the index applyLanguage maps to ko, takes the email route. This
        // includes 0 when nothing is stored. Only 1 opens the SDK service center.
        if(PreferenceStore.getIntPref("SettingLanguage") != 1)// 영어 문의 페이지 요청 건
        {
            // The body starts with blank lines for the user's own text. After a divider it adds
            // the user id, device model, OS release and API level, for example "OS: Android OS 11
            // / API-30".
            String emailBody = "";
            emailBody += "\n";
            emailBody += "\n";
            emailBody += "" + "\n";
            emailBody += "--------------------------------------------------------" + "\n";
            emailBody += "UserID: " + userId + "\n";
            emailBody += "Model: " + android.os.Build.MODEL + "\n";
            emailBody += "OS: Android OS " + Build.VERSION.RELEASE + " / API-" + Build.VERSION.SDK_INT + "\n";

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with mailto: data limits the handlers to apps that take email.
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Game Support Mail");
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

            // A handler is checked first because startActivity with none would throw
            // ActivityNotFoundException. When none exists, the game is told through
            // OnOpenCSFailed.
            if (emailIntent.resolveActivity(AppActivity.activity.getPackageManager()) != null) {
                AppActivity.activity.startActivity(emailIntent);
                return;
            }

            AppActivity.OnOpenCSFailed();

            Log.d("legend", "resloveActivity is null");
        }
        else
        {
            PangSdk.getInstance().showCustomerServiceCenter(AppActivity.activity);
        }
    }

    public static void initSdk()
    {
        // Release mode is set before init. Init results are only logged, so the game is not told
        // if init fails.
        PangSdk.setReleaseMode();
        PangSdk.getInstance().init(AppActivity.activity, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                Log.d("legend","PangSDk init success");

            }

            @Override
            public void onError(int i, String s) {
                Log.d("legend","PangSDk init failed");

            }
        });
    }

    public static void applyLanguage()
    {
        int languageIndex = PreferenceStore.getIntPref("SettingLanguage");

        // Indexes 2 and 3 both map to en. Index 0 (unset) and any value above 5 leave the SDK
        // language unchanged.
        switch (languageIndex)
        {
            case 1:// 한국어
                PangSdk.getInstance().setLanguage("ko");
                break;
            case 2://영어
            case 3:
                PangSdk.getInstance().setLanguage("en");
                break;
            case 4://중국어 간체
                PangSdk.getInstance().setLanguage("zh_CN");
                break;
            case 5://중국어 번체
                PangSdk.getInstance().setLanguage("zh_TW");
                break;
            default:
                break;
        }

        return;
    }

    public static void updatePushSettings()
    {
        boolean pushSetting = PreferenceStore.getBooleanPref("SettingPush");

        // The one SettingPush value is passed for both flags. It reads true when never stored, so
        // push starts enabled. The result is only logged.
        PangSdk.getInstance().updatePushFlags(
                pushSetting,
                pushSetting,
                new PangSdk.OnUpdatePushFlagListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("legend","Push Setting Success");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.d("legend","Push Setting Failed("+errorCode+","+errorMessage+")");
                    }
                }
        );
    }
}
