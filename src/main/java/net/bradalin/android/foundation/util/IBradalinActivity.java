/*
 * Exposes an activity's application and task manager; BradalinTask casts implementers to Activity.
 */
package net.bradalin.android.foundation.util;

import net.bradalin.android.foundation.app.ABradalinApp;

public interface IBradalinActivity {

    ABradalinApp app();

    TaskManager tasks();
}
