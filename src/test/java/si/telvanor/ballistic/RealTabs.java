package si.telvanor.ballistic;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric replaces TabActivity, ActivityGroup, TabHost and its TabSpec with shadows that start no tab
 * activity, and keeps an activity's parent apart from the framework's. These empty shadows (given in @Config(shadows = ...)) let the framework's own code run,
 * so the tabs start their activities as on a device.
 */
public class RealTabs {
    /** A tab's activity has the tab activity as its parent, as the framework sets it. */
    @Implements(Activity.class)
    public static class Child extends ShadowActivity {
        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Child {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Child {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    /** No tab activity belongs to an SDK sandbox; the real check asks a package service Robolectric lacks. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
