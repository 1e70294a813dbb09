/*
 * Shows the server's jobs as a sorted list that reloads whenever the event stream reports a job
 * event, and lets the user delete new jobs or open the folder a file job touched. onCreate reads
 * the mounts from the arguments. onStart opens the event stream and asks the model for data. Each
 * result passes through processUpdate, which sorts it, and bindViewHolder hands one job to a
 * JobViewHolder, whose update fills the row using the title, state, icon and description helpers.
 * The mounts field is shared by navigation and location naming, and eventStream lives only between
 * onStart and onStop.
 */
package net.bradalin.android.app.browser.jobs;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.eclipsesource.json.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.browser.AbstractListFragment;
import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.model.DataWithStateViewModel;
import net.bradalin.android.app.model.JobsViewModel;
import net.bradalin.android.app.util.BradalinEventStream;
import net.bradalin.android.foundation.tasks.DataTask;
import net.bradalin.android.foundation.tasks.StateObserver;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Jobs;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class JobListFragment
        extends AbstractListFragment<Jobs.Job, JobListFragment.JobViewHolder> {
    private final static String TAG = JobListFragment.class.getCanonicalName();

    public final static String ARG_MOUNTS = JobListFragment.class.getName()
            + ".ARG_MOUNTS";

    protected BradalinEventStream eventStream;

    Mounts mounts;

    /**
     * Orders jobs by rank first and then by creation time, newest first. For example, a running
     * job (rank 0) against a done job (rank 3) gives diff -3, so the running job comes first. Two
     * done jobs created at 100 and 200 give diff 200 - 100 = 100 when a is the older one, so a
     * sorts after b.
     */
    private Comparator<Jobs.Job> jobComparator = new Comparator<Jobs.Job>() {
        @Override
        public int compare(Jobs.Job a, Jobs.Job b) {
            long diff = getRankForJob(a) - getRankForJob(b);

            if (diff == 0) {
                // Newer jobs first within the same rank
                diff = b.created - a.created;
            }

            // Reduces the long difference to its sign rather than casting it, so a large gap in
            // created times cannot be truncated into an int with the wrong sign.
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }

            return 0;
        }
    };

    @Override
    protected DataWithStateViewModel<List<Jobs.Job>> createModel() {
        // Scoping the provider to this fragment gives the fragment its own JobsViewModel instance,
        // the same one that model refers to in the update calls below.
        return new ViewModelProvider(this).get(JobsViewModel.class);
    }

    /**
     * Only resource ids are set here. Arguments and string resources are read later, in onCreate.
     */
    public JobListFragment() {
        layoutId = R.layout.frag_job_list;
        emptyStringId = R.string.empty_jobs;
        emptyDrawableId = R.drawable.empty_jobs;
    }

    /**
     * These are the values job.state is compared against. A state that matches none of new,
     * running, failed or done gets the lowest sort rank and is shown with the failed text and a
     * red LED.
     */
    interface JobStates {
        String NEW = "new";
        String RUNNING = "running";
        String DONE = "done";
        String FAILED = "failed";
        String UNKNOWN = "unknown";
    }

    /**
     * These are the values job.type is compared against. Only MOVE, COPY and REMOVE are read for
     * file parameters, while the other known types map to fixed titles.
     */
    interface JobTypes {
        String MOVE = "net.bradalin.jobs.Files.Move";
        String COPY = "net.bradalin.jobs.Files.Copy";
        String REMOVE = "net.bradalin.jobs.Files.Remove";
        String IMPORT_LINK = "net.bradalin.jobs.Files.ImportLink";
        String RESTORE_SNAPSHOT = "net.bradalin.jobs.Files.RestoreSnapshot";
        String EMPTY_TRASH = "net.bradalin.jobs.Files.EmptyTrash";
        String UNDELETE = "net.bradalin.jobs.Files.Undelete";
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh stream is built on every start because onStop disposes of the previous one and
        // clears the field.
        eventStream = new BradalinEventStream(app, app.getEventStreamUrl(), null);
        eventStream.observe(this, new Observer<JsonObject>() {
            @Override
            public void onChanged(JsonObject eventObject) {
                // Reloads only for messages that are events and carry a jobId. For example,
                // {"action":"event","event":{"jobId":"x"}} triggers update, while a message whose
                // action is anything else is ignored.
                if (
                        eventObject.getString("action", "")
                                .equals("event") &&
                        eventObject.get("event") != null &&
                        eventObject.get("event").asObject()
                                .getString("jobId", null) != null
                ) {
                    model.update();
                }
            }

        });

        // A failure to open the stream is only logged. The list still loads once through the
        // update call below, but it will not refresh live.
        try {
            eventStream.openAsync();
        } catch (Exception e) {
            Log.w(TAG, "Failed to open event stream.", e);
        }

        // The initial fetch runs whether or not the stream opened.
        model.update();
    }

    @Override
    public void onStop() {
        // The stream is disposed of before the superclass stops, and the field is nulled so the
        // next onStart starts from a clean state.
        if (eventStream != null) {
            eventStream.dispose();
            eventStream = null;
        }

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply ARG_MOUNTS in the arguments. Navigation and location naming
        // iterate mounts.mounts to match a job's mountId.
        mounts = (Mounts) getArguments().getSerializable(ARG_MOUNTS);
        title = getResources().getString(R.string.list_jobs);
    }

    @Override
    protected List<Jobs.Job> processUpdate(List<Jobs.Job> data) {
        // Sorts the fetched list in place and returns that same list as the displayed items.
        data.sort(jobComparator);

        return data;
    }

    @Override
    protected void processUpdateError(Exception error) {
        Log.w(TAG, "Failed to fetch jobs.", error);

        app().toast(getActivity(), R.string.jobs_list_error);
    }

    /**
     * Ranks give the sort order: running, failed, new, done, then any other state.
     */
    private int getRankForJob(Jobs.Job job) {
        if (job.state.equals(JobStates.RUNNING)) {
            return 0;
        } else if (job.state.equals(JobStates.FAILED)) {
            return 1;
        } else if (job.state.equals(JobStates.NEW)) {
            return 2;
        } else if (job.state.equals(JobStates.DONE)) {
            return 3;
        } else {
            return 4;
        }
    }


    /**
     * Only remove, copy and move jobs get their own icons; every other type uses the generic jobs
     * icon.
     */
    private int getJobIcon(Jobs.Job job) {
        if (job.type.equals(JobTypes.REMOVE)) {
            return R.drawable.ic_list_jobs_delete;
        } else if (job.type.equals(JobTypes.COPY)) {
            return R.drawable.ic_list_jobs_copy;
        } else if (job.type.equals(JobTypes.MOVE)) {
            return R.drawable.ic_list_jobs_move;
        } else {
            return R.drawable.ic_list_jobs;
        }
    }

    /**
     * Opens the parent folder of the first entry in the job's "files" parameter. Remove jobs use
     * the file's own mountId and path, while copy and move jobs use the entry's "dst" map. If no
     * mount matches the mountId, nothing happens, and jobs of any other type ignore the click.
     */
    private void navigateToJobDestination(Jobs.Job job) {
        BaseBrowserActivity activity = ((BaseBrowserActivity) requireActivity());

        if (job.type.equals(JobTypes.REMOVE)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);

            String mountId = (String) file.get("mountId");
            String path = (String) file.get("path");

            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    activity.browse(
                            new MountPathFilesProvider(m, PathUtils.parent(path)),
                            null,
                            true
                    );

                    break;
                }
            }
        } else if (job.type.equals(JobTypes.COPY)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);
            Map<String, Object> dst = (Map<String, Object>) file.get("dst");

            String mountId = (String) dst.get("mountId");
            String path = (String) dst.get("path");

            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    activity.browse(
                            new MountPathFilesProvider(m, PathUtils.parent(path)),
                            null,
                            true
                    );

                    break;
                }
            }
        } else if (job.type.equals(JobTypes.MOVE)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);
            Map<String, Object> dst = (Map<String, Object>) file.get("dst");

            String mountId = (String) dst.get("mountId");
            String path = (String) dst.get("path");

            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    activity.browse(
                            new MountPathFilesProvider(m, PathUtils.parent(path)),
                            null,
                            true
                    );

                    break;
                }
            }
        }
    }

    /**
     * File jobs format their title resource with the location of the first file: the file itself
     * for remove, and its destination for copy and move. Unknown types show the raw type string.
     * The result is passed through Html.fromHtml, so these strings may contain markup.
     */
    private String getJobTitle(Jobs.Job job) {
        if (job.type.equals(JobTypes.REMOVE)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);

            return getResources().getString(
                    R.string.job_title_remove,
                    getLocationDescription(
                            (String) file.get("mountId"),
                            (String) file.get("path")
                    )
            );
        } else if (job.type.equals(JobTypes.COPY)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);
            Map<String, Object> dst = (Map<String, Object>) file.get("dst");

            return getResources().getString(
                    R.string.job_title_copy,
                    getLocationDescription(
                            (String) dst.get("mountId"),
                            (String) dst.get("path")
                    )
            );
        } else if (job.type.equals(JobTypes.MOVE)) {
            Map<String, Object> file = (Map<String, Object>) ((List) job.parameters.get("files")).get(0);
            Map<String, Object> dst = (Map<String, Object>) file.get("dst");

            return getResources().getString(
                    R.string.job_title_move,
                    getLocationDescription(
                            (String) dst.get("mountId"),
                            (String) dst.get("path")
                    )
            );
        } else if (job.type.equals(JobTypes.IMPORT_LINK)) {
            return getResources().getString(R.string.job_title_import_link);
        } else if (job.type.equals(JobTypes.RESTORE_SNAPSHOT)) {
            return getResources().getString(R.string.job_title_restore_snapshot);
        } else if (job.type.equals(JobTypes.EMPTY_TRASH)) {
            return getResources().getString(R.string.job_title_empty_trash);
        } else if (job.type.equals(JobTypes.UNDELETE)) {
            return getResources().getString(R.string.job_title_undelete);
        } else {
            return job.type;
        }
    }

    private String getLocationDescription(String mountId, String path) {
        // Starts from the parent of the path as PathUtils computes it, then replaces a root result
        // with the matching mount's name.
        String locationDescription = PathUtils.parent(path);

        if ("/".equals(locationDescription)) {
            // Parent da je '/'... uzamo mount name
            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId)) {
                    locationDescription = m.name;
                    return locationDescription;
                }
            }
        } else {
            // Parent ni mount root

            if (locationDescription.startsWith("/")) {
                // Parent je različen od '/' in tudi od mount-a
                locationDescription = PathUtils.last(locationDescription);

                if ("/".equals(locationDescription)) {
                    // last je $root,
                    // torej vrnemo ime mount-a
                    for (Mounts.Mount m : mounts.mounts) {
                        if (m.id.equals(mountId)) {
                            locationDescription = m.name;
                            return locationDescription;
                        }
                    }
                }

                // When last yields something other than "/", that final segment is the
                // description. When it yields "/" but no mount matches, "/" is returned.
                return locationDescription;
            } else {
                return locationDescription;
            }
        }

        // This line is reached only when the parent is "/" and no mount has the given id, so the
        // description stays "/".
        return locationDescription;
    }

    /**
     * Counts the entries in the "files" list and formats the plural resource with that count. For
     * example, three entries pass 3 both to choose the plural form and to fill the placeholder. If
     * parameters is missing, has no "files" key, or "files" is not a list, the description is an
     * empty string.
     */
    private String getJobDescription(Jobs.Job job) {
        if (
                job.parameters != null &&
                        job.parameters.containsKey("files") &&
                        (job.parameters.get("files") instanceof List)
        ) {
            int count = ((List) job.parameters.get("files")).size();

            return getResources().getQuantityString(R.plurals.job_item_count, count, count);
        } else {
            return "";
        }
    }

    /**
     * A done job counts as successful only when its result has no "failed" key, or when "failed"
     * is an empty list. For example, a done job with result {"failed":["a"]} returns false. Any
     * non-list "failed" value also returns false.
     */
    private boolean isReallyDone(Jobs.Job job) {
        if (!job.state.equals(JobStates.DONE)) {
            return false;
        } else {
            if (
                    job.result == null ||
                            !job.result.containsKey("failed")
            ) {
                return true;
            } else {
                return (job.result.get("failed") instanceof List<?>) &&
                        ((List<?>) job.result.get("failed")).isEmpty();
            }
        }
    }

    /**
     * Any job that is not new, not running and not fully successful gets the failed text. That
     * includes done jobs with failures and unknown states.
     */
    private String getJobState(Jobs.Job job) {
        if (job.state.equals(JobStates.NEW)) {
            return getResources().getString(R.string.job_state_new);
        } else if (job.state.equals(JobStates.RUNNING)) {
            return getResources().getString(R.string.job_state_running);
        } else if (isReallyDone(job)) {
            return getResources().getString(R.string.job_state_done);
        } else {
            return getResources().getString(R.string.job_state_failed);
        }
    }

    /**
     * Uses the same branches as getJobState, so the LED colour always matches the state text.
     */
    private int getJobStateLed(Jobs.Job job) {
        if (job.state.equals(JobStates.NEW)) {
            return R.drawable.led_grey;
        } else if (job.state.equals(JobStates.RUNNING)) {
            return R.drawable.led_blue;
        } else if (isReallyDone(job)) {
            return R.drawable.led_green;
        } else {
            return R.drawable.led_red;
        }
    }

    @Override
    protected JobViewHolder createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflating with attachToRoot false leaves the attaching of the row to the RecyclerView.
        return new JobViewHolder(
                layoutInflater.inflate(R.layout.item_job, parent, false)
        );
    }

    @Override
    protected void bindViewHolder(JobListFragment.JobViewHolder holder, int position) {
        // Holders are reused, so the job must be reassigned on every bind before update reads it.
        holder.job = items.get(position);
        holder.update();
    }

    protected class JobViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        TextView status;
        TextView percentage;
        ProgressBar progress;
        Button action;

        /**
         * Stays null until the first bind. The action click listener checks for null before
         * acting.
         */
        Jobs.Job job = null;

        public JobViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            status = itemView.findViewById(R.id.status);
            percentage = itemView.findViewById(R.id.percentage);
            progress = itemView.findViewById(R.id.progress);

            // The bar is determinate on a 0 to 100 scale, so a running job's progress value is
            // drawn as a percentage.
            progress.setIndeterminate(false);
            progress.setMax(100);

            action = itemView.findViewById(R.id.action);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (job == null) {
                        return;
                    }

                    // Copies the job at click time, so a rebind of this holder during the
                    // asynchronous delete cannot change which id is sent.
                    final Jobs.Job deleteJob = job;

                    // Sends the delete request off the calling flow. Only failure is handled here,
                    // with a log entry and a toast.
                    new DataTask<Boolean>() {
                        @Override
                        protected Boolean work() throws Exception {
                            app().api().jobs().job(deleteJob.id).delete();

                            return true;
                        }
                    }.observe(JobListFragment.this, new StateObserver<Boolean>() {
                        @Override
                        public void onError(Exception e) {
                            Log.w(TAG, "Failed to remove job.", e);
                            app().toast(getActivity(), R.string.job_remove_error);
                        }
                    }).execute();

                }
            });
        }

        public void update() {
            // Returns early when the fragment is detached, because the resource and theme lookups
            // below need an attached activity.
            if (getActivity() == null) {
                return;
            }

            title.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            getJobIcon(job),
                            getActivity().getTheme()
                    ),
                    null,
                    null,
                    null
            );

            title.setText(Html.fromHtml(getJobTitle(job)));

            // The listener reads the holder's job field when clicked, so it always navigates for
            // the job bound at that moment.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToJobDestination(job);
                }
            });

            status.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            getJobStateLed(job),
                            getActivity().getTheme()),
                    null,
                    null,
                    null
            );

            status.setText(getJobState(job));

            description.setText(Html.fromHtml(getJobDescription(job)));

            // Styles the progress area by raw state. Only new jobs show the delete action, and
            // only running jobs show the percentage label.
            if (job.state.equals(JobStates.NEW)) {
                progress.setProgress(0);
                progress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.bradalin_grey_0),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
                percentage.setVisibility(View.GONE);

                action.setVisibility(View.VISIBLE);
            } else if (job.state.equals(JobStates.RUNNING)) {
                // intValue drops any fraction the progress value carries, for example 42.7 draws
                // as 42, while the percentage label formats the original value.
                progress.setProgress(job.progress.intValue());
                progress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.bradalin_blue_0),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
                percentage.setVisibility(View.VISIBLE);
                percentage.setText(Html.fromHtml(
                        getResources().getString(R.string.job_percentage, job.progress)
                ));

                action.setVisibility(View.GONE);
            } else if (job.state.equals(JobStates.DONE)) {
                progress.setProgress(100);
                progress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.bradalin_green),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
                percentage.setVisibility(View.GONE);

                action.setVisibility(View.GONE);
            } else if (job.state.equals(JobStates.FAILED)) {
                // Failed jobs fill the bar completely, as done jobs do, and are told apart only by
                // the red colour filter.
                progress.setProgress(100);
                progress.getProgressDrawable().setColorFilter(
                        getResources().getColor(R.color.bradalin_red),
                        android.graphics.PorterDuff.Mode.SRC_IN
                );
                percentage.setVisibility(View.GONE);

                action.setVisibility(View.GONE);
            }
        }
    }
}
