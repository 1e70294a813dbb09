/*
 * Formats an epoch-millisecond time relative to now through DateUtils at minute resolution, e.g.
 * "5 minutes ago".
 */
package net.bradalin.android.timeago;

import android.content.Context;
import android.text.format.DateUtils;

public class TimeAgo {
    public TimeAgo(Context context) {
    }

    public String timeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
