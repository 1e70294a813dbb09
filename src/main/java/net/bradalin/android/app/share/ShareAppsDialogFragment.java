/*
 * Shows a bottom-sheet chooser for sharing an FFile, either as a link or as a receiver. At
 * construction the adapter builds the whole list: built-in actions picked by the target's
 * permission flags, then a divider, then the apps that resolve a plain-text ACTION_SEND intent,
 * with recently used apps moved ahead of the rest. Tapping a row records the app label as recently
 * used (app rows only), calls that row's ShareHandler, and dismisses. Every outcome, cancel
 * included, goes to the parent fragment manager as a fragment result under SHARE_RESULT. onCreate
 * must run before the dialog is built, because the adapter reads pm, target and receive.
 */
package net.bradalin.android.app.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.model.FFile;
import net.bradalin.android.foundation.ui.dialogs.BradalinBottomSheetDialogFragment;
import net.bradalin.app.R;

public class ShareAppsDialogFragment extends BradalinBottomSheetDialogFragment<BradalinApp> {
    public static final String TAG = ShareAppsDialogFragment.class.getCanonicalName();

    /**
     * Argument keys written by the factory methods and read back in onCreate.
     */
    public static final String ARG_TARGET = ShareAppsDialogFragment.class.getName() + ".ARG_TARGET";
    public static final String ARG_RECEIVE = ShareAppsDialogFragment.class.getName()
            + ".ARG_RECEIVE";
    /**
     * Request key of the fragment result; its bundle holds an int under SHARE_ACTION and an Intent
     * or null under SHARE_TARGET.
     */
    public static final String SHARE_RESULT = ShareAppsDialogFragment.class.getName()
            + ".SHARE_RESULT";
    public static final String SHARE_TARGET = ShareAppsDialogFragment.class.getName()
            + ".SHARE_TARGET";
    /**
     * Built-in actions and cancel report this null in place of an Intent.
     */
    public static final Intent SHARE_TARGET_NONE = null;
    public static final String SHARE_ACTION = ShareAppsDialogFragment.class.getName()
            + ".SHARE_ACTION";

    /**
     * Action codes sent under SHARE_ACTION; only SHARE_ACTION_SHARE_INTENT comes with an Intent.
     */
    public static final int SHARE_ACTION_EDIT = 0;
    public static final int SHARE_ACTION_SHARE_INTENT = 1;
    public static final int SHARE_ACTION_SHARE_CLIPBOARD = 2;
    public static final int SHARE_ACTION_SHARE_INTERNAL = 3;
    public static final int SHARE_ACTION_CANCEL = 4;

    /**
     * Also used as adapter view types, so they must stay inside the 0..1 range that
     * getViewTypeCount allows.
     */
    private static int ITEM_TYPE_DIVIDER = 0;
    private static int ITEM_TYPE_APP = 1;

    /**
     * Set in onCreate and used by the adapter to query, label and load icons for share targets.
     */
    PackageManager pm;
    FFile target;
    boolean receive;

    /**
     * Link mode: the list may offer the internal folder share, and offers edit and clipboard only
     * when the target has permLink.
     */
    public static ShareAppsDialogFragment createForLink(FFile target) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, target);
        args.putBoolean(ARG_RECEIVE, false);

        ShareAppsDialogFragment f = new ShareAppsDialogFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Receiver mode: edit and clipboard depend on permReceive, and the internal folder share is
     * never offered.
     */
    public static ShareAppsDialogFragment createForReceiver(FFile target) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, target);
        args.putBoolean(ARG_RECEIVE, true);

        ShareAppsDialogFragment f = new ShareAppsDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the arguments come from one of the factory methods.
        target = (FFile) args.getSerializable(ARG_TARGET);
        receive = args.getBoolean(ARG_RECEIVE, false);

        pm = getActivity().getPackageManager();
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return dialog();
    }

    private void response(int action, Intent intent) {
        // Once the fragment is no longer added there is no parent fragment manager to report to,
        // so the result is dropped.
        if (!isAdded())
            return;

        Bundle args = new Bundle();
        args.putInt(SHARE_ACTION, action);
        args.putParcelable(SHARE_TARGET, intent);

        getParentFragmentManager().setFragmentResult(SHARE_RESULT, args);
    }

    @SuppressWarnings("RedundantSuppression")
    @SuppressLint("GestureBackNavigation")
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        // Tells the listener that the sheet closed without a choice.
        response(SHARE_ACTION_CANCEL, SHARE_TARGET_NONE);

        dialogInterface.dismiss();
    }

    /**
     * Rebuilt each time dialog() runs; the click listener reads items from it by position.
     */
    ShareAppsAdapter adapter;

    private Dialog dialog() {
        // Carries no data; it serves only to find matching apps and as the base for each app's
        // explicit intent.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());

        adapter = new ShareAppsAdapter(requireActivity(), shareIntent);

        dialog.setContentView(R.layout.frag_share_app_list);

        ListView list = dialog.findViewById(R.id.share_apps_list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);

        dialog.setTitle(R.string.share_title);

        // Expands the sheet fully once it is shown.
        dialog.setOnShowListener(dialog1 -> getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED));

        return dialog;
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Divider rows are disabled by the adapter, so clicks only come from action or app
            // rows.
            ShareAppsAdapter.Item item = (ShareAppsAdapter.Item) adapter.getItem(position);
            Intent shareIntent = null;

            // Only resolved app rows have a DisplayResolveInfo, so only they produce an Intent and
            // are recorded as recently used; built-in actions pass null.
            if (item.dri != null) {
                shareIntent = item.dri.intent();

                app().prefs().addRecentlySharedVia(item.label.toString());
            }

            item.handler.share(shareIntent);

            // Dismissing does not trigger onCancel, so one tap sends exactly one result.
            dismiss();
        }
    };

    /**
     * Turns a tapped row into a result action; the Intent argument is used only by
     * externalAppShare.
     */
    private interface ShareHandler {
        void share(Intent shareIntent);
    }

    private final ShareHandler externalAppShare = new ShareHandler() {
        @Override
        public void share(Intent shareIntent) {
            response(SHARE_ACTION_SHARE_INTENT, shareIntent);
        }
    };

    private final ShareHandler internalFolderShare = new ShareHandler() {
        @Override
        public void share(Intent shareIntent) {
            response(SHARE_ACTION_SHARE_INTERNAL, SHARE_TARGET_NONE);
        }
    };

    private final ShareHandler clipboardShare = new ShareHandler() {
        @Override
        public void share(Intent shareIntent) {
            response(SHARE_ACTION_SHARE_CLIPBOARD, SHARE_TARGET_NONE);
        }
    };

    private final ShareHandler editLink = new ShareHandler() {
        @Override
        public void share(Intent shareIntent) {
            response(SHARE_ACTION_EDIT, SHARE_TARGET_NONE);
        }
    };

    protected class ShareAppsAdapter extends BaseAdapter {
        /**
         * Activities whose class name starts with this prefix are left out of the list.
         */
        private static final String IGNORE_PREFIX = "net.bradalin";

        /**
         * Pairs a resolved activity with the label shown for it, an extra label that tells apart
         * entries sharing a name, and a lazily loaded icon.
         */
        public class DisplayResolveInfo {
            ResolveInfo ri;

            CharSequence displayLabel;
            Drawable displayIcon;

            CharSequence extendedInfo;

            Intent origIntent;

            DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel,
                    CharSequence pInfo, Intent pOrigIntent) {
                ri = pri;
                displayLabel = pLabel;
                extendedInfo = pInfo;
                origIntent = pOrigIntent;
            }

            /**
             * Copies the base intent and makes it explicit by setting the resolved activity's
             * package and class, so the chosen app opens directly; a null ri yields null.
             */
            public Intent intent() {
                if (ri == null) {
                    return SHARE_TARGET_NONE;
                }

                // Every DisplayResolveInfo here is built with a null origIntent, so the copy
                // always comes from mIntent.
                Intent intent = new Intent(origIntent != null ? origIntent : mIntent);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT |
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                ActivityInfo ai = ri.activityInfo;
                intent.setComponent(new ComponentName(
                        ai.applicationInfo.packageName, ai.name));

                return intent;
            }
        }

        /**
         * Either a divider (no-arg constructor), a resolved app row, or a built-in action that
         * carries its own icon and label.
         */
        public class Item {
            int itemType;

            DisplayResolveInfo dri;

            Drawable icon;
            CharSequence label;

            ShareHandler handler;

            public Item() {
                this.itemType = ITEM_TYPE_DIVIDER;
            }

            public Item(DisplayResolveInfo dri, ShareHandler handler) {
                this.dri = dri;
                this.label = dri.displayLabel;
                this.handler = handler;
                this.itemType = ITEM_TYPE_APP;
            }

            public Item(Drawable icon, String label, ShareHandler handler) {
                this.icon = icon;
                this.label = label;
                this.handler = handler;
                this.itemType = ITEM_TYPE_APP;
            }
        }

        private final Intent mIntent;
        private final LayoutInflater mInflater;
        private List<Item> mList;

        /**
         * Builds the full row list at once; if no activity resolves, mList stays null and the list
         * shows nothing.
         */
        public ShareAppsAdapter(Context context, Intent intent) {
            mIntent = new Intent(intent);
            // The stored copy has its component cleared, so each app's intent sets its own
            // component.
            mIntent.setComponent(null);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final List<ResolveInfo> appList = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            int N = appList.size();
            if (N > 0) {
                ResolveInfo first = appList.get(0);
                // Keeps only the leading run of entries whose priority and isDefault match the
                // first one. With priorities [5, 5, 0, 5], the mismatch at index 2 removes indices
                // 2 and 3, N becomes 2, and the outer loop ends.
                for (int i = 1; i < N; i++) {
                    ResolveInfo other = appList.get(i);
                    if (first.priority != other.priority ||
                            first.isDefault != other.isDefault) {
                        while (i < N) {
                            appList.remove(i);
                            N--;
                        }
                    }
                }
                // Sorted by display name so that entries with equal labels sit next to each other
                // for the grouping below.
                if (N > 1) {
                    Collections.sort(appList,
                            new ResolveInfo.DisplayNameComparator(pm));
                }

                mList = new ArrayList<>();

                Activity activity = getActivity();

                // internal folder share action
                if ((!receive && (target.permMount))) {
                    mList.add(new Item(
                            ResourcesCompat.getDrawable(activity.getResources(),
                                    R.drawable.ic_share_internal,
                                    activity.getTheme()),
                            activity.getResources().getString(R.string.share_internal),
                            internalFolderShare));
                }

                // edit link / clipboard action
                if ((receive && (target.permReceive))
                        || (!receive && (target.permLink))) {
                    mList.add(new Item(
                            ResourcesCompat.getDrawable(activity.getResources(),
                                    R.drawable.ic_share_editlink,
                                    activity.getTheme()),
                            activity.getResources().getString(R.string.share_editlink),
                            editLink));
                    mList.add(new Item(
                            ResourcesCompat.getDrawable(activity.getResources(),
                                    R.drawable.ic_share_clipboard,
                                    activity.getTheme()),
                            activity.getResources().getString(R.string.share_clipboard),
                            clipboardShare));
                    // Divider between the built-in actions and the app rows.
                    mList.add(new Item());
                } else {
                    return;
                }

                List<Item> sortedList = new ArrayList<>();

                // Create into sortedList - start by scanning through the raw
                // list, and making the individual printable entries.
                CharSequence lastLabel = null;
                // Groups consecutive entries that share a label, falling back to the package name
                // when a label is null. Sorted labels [A, B, B, C] give the groups 0..0, 1..2 and
                // 3..3, and the last group is handled after the loop.
                int startIndex = 0;
                ResolveInfo ri = appList.get(0);
                lastLabel = ri.loadLabel(pm);
                for (int i = 1; i < N; i++) {
                    if (lastLabel == null) {
                        lastLabel = ri.activityInfo.packageName;
                    }
                    ResolveInfo next = appList.get(i);
                    CharSequence label = next.loadLabel(pm);
                    if (label == null) {
                        label = next.activityInfo.packageName;
                    }
                    if (!label.equals(lastLabel)) {
                        processGroup(appList, startIndex, i - 1, ri, lastLabel, sortedList);
                        ri = next;
                        lastLabel = label;
                        startIndex = i;
                    }
                }
                processGroup(appList, startIndex, N - 1, ri, lastLabel, sortedList);

                // Happens when every resolved activity matched IGNORE_PREFIX; the list then holds
                // only the built-in rows and their divider.
                if (sortedList.size() == 0) {
                    return;
                }

                // Each stored label, in stored order, moves its first matching app from sortedList
                // into mList. With stored [Mail, Chat] and sorted [Chat, Mail, Notes], mList gets
                // Mail, Chat, a divider, then Notes.
                String[] recentlySharedVia = app().prefs().getRecentlySharedVia();
                boolean hasRecentlyUsed = false;

                for (int i = 0; i < recentlySharedVia.length; i++) {
                    for (int j = 0; j < sortedList.size(); j++) {
                        Item item = sortedList.get(j);
                        if (item.label.equals(recentlySharedVia[i])) {
                            hasRecentlyUsed = true;
                            sortedList.remove(j);
                            mList.add(item);
                            break;
                        }
                    }
                }

                // The second divider appears only when at least one recent app was moved up.
                if (hasRecentlyUsed) {
                    mList.add(new Item());
                }
                mList.addAll(sortedList);
            }
        }

        /**
         * Turns one group of same-label entries into rows. A single entry gets just its label. In
         * a larger group each row also gets an extra label: the application label when those
         * labels are all present and distinct, otherwise the package name.
         */
        private void processGroup(List<ResolveInfo> rList, int startIndex,
                int endIndex, ResolveInfo ro, CharSequence roLabel,
                List<Item> sortedList) {
            // Process labels from start to end index
            int num = endIndex - startIndex + 1;
            if (num == 1) {
                // check if we should ignore it
                if (!ro.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                    sortedList.add(new Item(new DisplayResolveInfo(ro,
                            roLabel, null, null), externalAppShare));
                }
            } else {
                // For each set of more than one, separate into
                // sections by Activity
                ResolveInfo r = rList.get(startIndex);
                CharSequence nextLabel = r.activityInfo.applicationInfo
                        .loadLabel(pm);

                // When any application label is null or repeated within the group, it can't tell
                // the entries apart, so the package name is used instead.
                boolean isSeparator = nextLabel == null;
                if (!isSeparator) {
                    HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                    duplicates.add(nextLabel);
                    for (int i = startIndex + 1; i <= endIndex; i++) {
                        ResolveInfo r2 = rList.get(i);
                        CharSequence nextLabel2 = r2.activityInfo
                                .applicationInfo.loadLabel(pm);
                        if (nextLabel2 == null || duplicates.contains(nextLabel2)) {
                            isSeparator = true;
                            break;
                        }
                        duplicates.add(nextLabel2);
                    }
                    duplicates.clear();
                }

                for (int i = startIndex; i <= endIndex; i++) {
                    ResolveInfo r2 = rList.get(i);
                    // check if we should ignore it
                    String packageName = r2.activityInfo.name;
                    if (packageName.startsWith(IGNORE_PREFIX)) {
                        continue;
                    }

                    if (isSeparator) {
                        sortedList.add(new Item(new DisplayResolveInfo(r2, roLabel,
                                r2.activityInfo.packageName, null), externalAppShare));
                    } else {
                        sortedList.add(new Item(new DisplayResolveInfo(r2, roLabel,
                                r2.activityInfo.applicationInfo.loadLabel(pm), null),
                                externalAppShare));
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // mList is null when no activity resolved for the intent.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mList.get(position).itemType;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, which is how dividers
            // are kept from being clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return (mList.get(position).itemType == ITEM_TYPE_APP);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = mList.get(position);

            // ListView recycles views per view type, so a reused convertView already has the
            // layout that matches this item's type.
            if (convertView == null) {
                if (item.itemType == ITEM_TYPE_APP) {
                    convertView = mInflater.inflate(R.layout.item_share_app, parent, false);
                } else {
                    convertView = mInflater.inflate(R.layout.item_divider, parent, false);
                }
            }

            bindView(convertView, item);

            return convertView;
        }

        /**
         * Divider rows have nothing to bind. App icons are loaded on first bind and cached in both
         * dri.displayIcon and item.icon, while built-in actions get their icon from the
         * constructor.
         */
        private void bindView(View view, Item item) {
            if (item.itemType == ITEM_TYPE_DIVIDER)
                return;

            TextView text = view.findViewById(R.id.app_name);
            ImageView icon = view.findViewById(R.id.app_icon);

            text.setText(item.label);

            if (item.icon == null && item.dri != null) {
                if (item.dri.displayIcon == null) {
                    item.dri.displayIcon = item.dri.ri.loadIcon(pm);
                }
                item.icon = item.dri.displayIcon;
            }

            // The image is set only when an icon exists.
            if (item.icon != null) {
                icon.setImageDrawable(item.icon);
            }
        }
    }
}
