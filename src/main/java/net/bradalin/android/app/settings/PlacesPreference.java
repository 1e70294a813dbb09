/*
 * Renders a settings preference that lists storage mounts of type "device" as rows, each with an
 * icon, name, usage percentage, used and total sizes, and a progress bar. setMounts stores the
 * list and asks for a rebind, and onBindViewHolder then rebuilds every row from scratch. A row
 * gets a working remove button only when its mount has a device id and an origin other than
 * "hosted". That button passes the mount to the handler given to setRemoveHandler; on other rows
 * the button is hidden.
 */
package net.bradalin.android.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.List;

import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class PlacesPreference extends Preference {
    private static final String TAG = PlacesPreference.class.getCanonicalName();
    private static final String ARG_MOUNTS = PlacesPreference.class.getName() + ".STATE_MOUNTS";

    /**
     * Stays null until setMounts is called, and binding a null list leaves the container empty.
     */
    List<Mounts.Mount> mounts;
    PlaceRemoveHandler removeHandler;

    public PlacesPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        // Only this two-argument constructor sets the places layout; the three-argument one keeps
        // the default Preference layout.
        setLayoutResource(R.layout.pref_places);
    }

    public PlacesPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRemoveHandler(PlaceRemoveHandler removeHandler) {
        this.removeHandler = removeHandler;
    }

    public void setMounts(List<Mounts.Mount> mounts) {
        this.mounts = mounts;

        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup container_layout = (ViewGroup) holder.itemView.findViewById(
                R.id.pref_places_container);
        // Clearing first stops rows from piling up when the same holder is bound again after
        // notifyChanged.
        container_layout.removeAllViews();

        if (mounts == null) {
            return;
        }

        for (Mounts.Mount mount : mounts) {
            if (!mount.type.equals("device")) {
                continue;
            }

            View itemLayout = inflater.inflate(R.layout.item_place, container_layout, false);

            ((ImageView) itemLayout.findViewById(R.id.icon))
                    .setImageResource(BradalinFileIconCache.getIconForMount(mount));

            ((TextView) itemLayout.findViewById(R.id.device)).setText(mount.name);
            TextView percent = (TextView) itemLayout.findViewById(R.id.percent);
            // Float division keeps the fraction before scaling, and the int cast truncates: 250
            // used of 1000 gives 0.25 * 100 = 25, while 999 of 1000 gives 99.
            int perc = (int) ((float) mount.spaceUsed / mount.spaceTotal * 100);
            percent.setText(getContext().getResources().getString(R.string.usage_fmt_perc, perc));

            ((TextView) itemLayout.findViewById(R.id.space_absolute))
                    .setText(getContext().getResources().getString(R.string.usage_fmt_ratio,
                            SizeFormatter.formatMB(mount.spaceUsed),
                            SizeFormatter.formatMB(mount.spaceTotal)));

            ImageButton removeBtn = (ImageButton) itemLayout.findViewById(R.id.remove);
            if (mount.deviceId != null
                    && !mount.origin.equals("hosted")) {
                removeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler is read at click time, so one set after binding still gets
                        // the click; with no handler the click does nothing.
                        if (removeHandler != null) {
                            removeHandler.onRemove(mount);
                        }
                    }
                });
            } else {
                // INVISIBLE, unlike GONE, keeps the button's space in the row layout.
                removeBtn.setVisibility(View.INVISIBLE);
            }

            ProgressBar progress = (ProgressBar) itemLayout.findViewById(R.id.usage);
            // A max of 100 matches the percentage scale computed above.
            progress.setMax(100);
            progress.setProgress(perc);
            progress.setIndeterminate(false);

            container_layout.addView(itemLayout);
        }
    }

    /**
     * Receives the mount whose remove button was tapped.
     */
    public interface PlaceRemoveHandler {
        void onRemove(Mounts.Mount mount);
    }
}
