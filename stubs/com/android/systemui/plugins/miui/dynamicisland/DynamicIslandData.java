/*
 * Stand-in for the system UI plugin (miui.systemui.plugin), a host program that can't be had here: a plain class under the name,
 * members and signatures that the module looks up, with bodies only where a job reads them.
 */
package com.android.systemui.plugins.miui.dynamicisland;

import android.os.Bundle;
import android.view.View;

public class DynamicIslandData {
    private final String key;
    private final Bundle extras;
    private View view;
    private View fakeView;

    public DynamicIslandData(String key, View view, Bundle extras) {
        this.key = key;
        this.view = view;
        this.extras = extras;
    }

    public String getKey() {
        return key;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getFakeView() {
        return fakeView;
    }

    public void setFakeView(View fakeView) {
        this.fakeView = fakeView;
    }

    public Bundle getExtras() {
        return extras;
    }
}
