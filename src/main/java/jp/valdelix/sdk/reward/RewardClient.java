/*
 * Fetches the app list through AdidStorage and checks each entry's default_package against the
 * packages installed on the device. The appli_id of each installed app is collected into a new
 * list, which then replaces the shared static list that getInstalledAppliIds returns. The optional
 * listener learns whether every listed app is installed, or gets the error. A JSON error part-way
 * through keeps the previous list and reports the error instead.
 */
package jp.valdelix.sdk.reward;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ActivityRequestRegistry;
import jp.valdelix.sdk.common.adid.AdidStorage;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.SdkUtils;
import jp.valdelix.sdk.common.http.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps which of the reward apps (the SDK's app list) are installed on this device.
 */
public class RewardClient extends ActivityRequestRegistry {
    private static List<String> installedAppliIds = new ArrayList<String>();

    public RewardClient() {
        // Reads the static type once, so a later change to RewardConfig.sdkType does not reach
        // clients that already exist.
        this.sdkType = RewardConfig.sdkType;
    }

    /**
     * Reward step of the SDK's initialization: the app list must be available.
     */
    public void initialize(ResultListener listener) {
        // The listener receives the Boolean from loadInstalledApps, or its error.
        loadInstalledApps(listener);
    }

    public void loadInstalledApps() {
        // With no listener the result is only stored and errors are only logged.
        loadInstalledApps(null);
    }

    /**
     * Reports Boolean.TRUE when every listed app is installed.
     */
    public void loadInstalledApps(final ResultListener listener) {
        new AdidStorage(this.sdkType).fetchAppliList(new ResultListener() {
            @Override
            public void onSuccess(Object result) {
                JSONArray list = (JSONArray) result;
                // Filled locally and stored only after the whole array parses, so a bad entry
                // cannot leave a half-built list in the shared field.
                List<String> installed = new ArrayList<String>();
                try {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject app = list.getJSONObject(i);
                        // An entry without default_package or appli_id throws JSONException and
                        // aborts the whole pass.
                        if (SdkUtils.isPackageInstalled(app.getString("default_package"))) {
                            installed.add(app.getString("appli_id"));
                        }
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                    if (listener != null) {
                        listener.onError(e);
                    }
                    return;
                }
                // Replaces the shared list as a whole; getInstalledAppliIds hands out this same
                // list object.
                installedAppliIds = installed;
                if (listener != null) {
                    // Example: 3 listed and 2 installed gives 2 == 3, FALSE; an empty list gives 0
                    // == 0, TRUE.
                    listener.onSuccess(Boolean.valueOf(installed.size() == list.length()));
                }
            }

            @Override
            public void onError(Throwable error) {
                AppLog.logException(error);
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public static List<String> getInstalledAppliIds() {
        return installedAppliIds;
    }
}
