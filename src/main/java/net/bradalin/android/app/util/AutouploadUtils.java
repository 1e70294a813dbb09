package net.bradalin.android.app.util;

import android.util.Log;

import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.api.rest.v2.data.Mounts;

public class AutouploadUtils {
    private static final String TAG = AutouploadUtils.class.getName();
    BradalinApp app;
    Mounts mounts;
    Map<String, Object> appConfig;

    public AutouploadUtils(BradalinApp app, Mounts mounts, Map<String, Object> appConfig) {
        this.app = app;
        this.mounts = mounts;
        this.appConfig = appConfig;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultAutoUploadLocation() {
        if (mounts == null || appConfig == null) {
            return;
        }

        String mountId = null;
        String path = null;

        for (Mounts.Mount mount : mounts.mounts) {
            if (mount.isPrimary) {
                mountId = mount.id;
                break;
            }
        }

        if (appConfig.containsKey("frontend")) {
            Map<String, Object> frontendConfig = (Map<String, Object>) appConfig.get("frontend");

            if (frontendConfig.containsKey("navigation")) {
                Map<String, Object> navConfig = (Map<String, Object>) frontendConfig.get("navigation");

                if (navConfig.containsKey("androidMedia")) {
                    Map<String, Object> androidMediaConfig = (Map<String, Object>) navConfig.get("androidMedia");
                    String name = (String) androidMediaConfig.get("name");
                    path = "/" + name;
                }
            }
        }

        if (path == null) {
            path = "/My Android Media";
        }

        Log.i(TAG, "Default auto upload location: " + mountId + ":" + path);

        if (mountId != null && path != null) {
            app.prefs().setMediaUploadDestination(mountId, path);
        }
    }
}
