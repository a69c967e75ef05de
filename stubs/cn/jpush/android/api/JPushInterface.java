// Stand-in for the JPush SDK's JPushInterface: keeps the badge, alias and tags instead of talking to the push service.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static int badgeNumber;
    public static String alias;
    public static Set<String> tags;

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    /**
     * Always answers code 0; the real SDK registers these remotely and can fail.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
        JPushInterface.alias = alias;
        JPushInterface.tags = tags;
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, tags));
    }
}
