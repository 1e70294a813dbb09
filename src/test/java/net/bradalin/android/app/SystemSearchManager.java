package net.bradalin.android.app;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/** Plays the system's search manager: the searchable info from the activity's meta-data. */
@Implements(SearchManager.class)
public class SystemSearchManager extends ShadowSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        int xml;
        try {
            // The activity's android.app.searchable meta-data holds the id of the XML resource the
            // searchable info is read from.
            xml = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package does not declare has no searchable info.
            return null;
        }
        // getActivityMetaData is not part of the public API, so it is called by reflection with
        // the parsed XML.
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, app.getResources().getXml(xml)),
                ClassParameter.from(ComponentName.class, component));
    }
}
