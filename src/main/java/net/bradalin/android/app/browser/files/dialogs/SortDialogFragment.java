/*
 * Dialog for choosing a sort attribute among name, size and time and a direction, 1 or -1. Each
 * choice is reported to the parent fragment manager as a fragment result under `SORT_RESULT`. The
 * current choice comes from the arguments set by `create`, is overridden by saved state and saved
 * again on recreation. Tapping a row updates the choice, redraws the arrows and sends a result at
 * once. OK sends the final choice and dismisses. Cancelling sends a null attribute with direction
 * 0.
 */
package net.bradalin.android.app.browser.files.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.ui.dialogs.BradalinDialogFragment;
import net.bradalin.app.R;

public class SortDialogFragment extends BradalinDialogFragment<BradalinApp> {
    final public static String TAG = SortDialogFragment.class.getName();
    /**
     * The argument keys are reused as saved instance state keys.
     */
    final public static String ARG_ATTR = TAG + ".ARG_ATTR";
    final public static String ARG_DIR = TAG + ".ARG_DIR";
    final public static String SORT_RESULT = TAG + ".SORT_RESULT";
    final public static String SORT_ATTR = TAG + ".SORT_ATTR";
    final public static String SORT_DIR = TAG + ".SORT_DIR";

    /**
     * Parallel arrays: index `i` is both the list position and the label for `choiceValues[i]`.
     */
    String[] choiceValues = {"name", "size", "time"};
    int[] choiceNames = {R.string.sort_name, R.string.sort_size, R.string.sort_time};

    String attr;
    /**
     * 1 draws an upward arrow; any other value draws a downward one.
     */
    int dir;

    public static SortDialogFragment create(String attr, int dir) {
        Bundle args = new Bundle();
        args.putString(ARG_ATTR, attr);
        args.putInt(ARG_DIR, dir);

        SortDialogFragment frag = new SortDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments from `create`; missing keys default to name and 1.
        attr = getArguments().getString(ARG_ATTR, "name");
        dir = getArguments().getInt(ARG_DIR, 1);

        // Saved state wins, so a choice toggled before recreation survives it.
        if (savedInstanceState != null) {
            attr = savedInstanceState.getString(ARG_ATTR, attr);
            dir = savedInstanceState.getInt(ARG_DIR, dir);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_ATTR, attr);
        outState.putInt(ARG_DIR, dir);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The cancel result is sent before dismissing so the listener still receives it.
        response(null, 0);
        dismiss();
    }

    private void response(String attr, int dir) {
        Bundle result = new Bundle();
        result.putString(SORT_ATTR, attr);
        result.putInt(SORT_DIR, dir);
        // Delivered to whichever listener is registered for `SORT_RESULT` on the parent fragment
        // manager; later results replace earlier ones.
        getParentFragmentManager().setFragmentResult(SORT_RESULT, result);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SortAdapter adapter = new SortAdapter();

        // Inflated with no root because the dialog builder attaches the list as its view.
        final ListView list = (ListView) getActivity().getLayoutInflater().inflate(R.layout.frag_sort_list, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the active attribute flips direction, so 1 becomes -1 and -1 or 0
                // becomes 1. A new attribute resets direction: "time" starts at -1, name and size
                // at 1. Example: name ascending, tap name, dir -1; then tap time, attr time with
                // dir -1.
                if (attr.equals(choiceValues[position])) {
                    if (dir > 0) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                } else {
                    attr = choiceValues[position];
                    if (choiceValues[position].equals("time")) {
                        dir = -1;
                    } else {
                        dir = 1;
                    }
                }
                // Redraws rows so the arrow moves to or flips on the tapped attribute.
                adapter.notifyDataSetChanged();

                response(attr, dir);
            }
        });

        return new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.sort_title)
            .setPositiveButton(R.string.sort_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resends the current choice, even if a row tap already reported it.
                    response(attr, dir);
                    dismiss();
                }
            })
            .setView(list)
            .create();
    }

    protected class SortAdapter extends BaseAdapter {
        public SortAdapter() {
        }

        @Override
        public int getCount() {
            // Always three rows, one per entry in `choiceValues`.
            return choiceValues.length;
        }

        @Override
        public Object getItem(int i) {
            return choiceValues[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views are reused; only new rows are inflated.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.item_sort, parent, false);
            }

            bindView(view, position);

            return view;
        }

        private void bindView(View view, int position) {
            TextView attribute = view.findViewById(R.id.sort_attribute);
            ImageView dirImage = view.findViewById(R.id.sort_dir);

            attribute.setText(getActivity().getResources().getString(choiceNames[position]));

            // Only the active attribute's row shows an arrow; others keep its space hidden so
            // labels line up.
            if (attr.equals(choiceValues[position])) {
                if (dir == 1) {
                    dirImage.setImageResource(R.drawable.ic_action_arrow_upward);
                } else {
                    dirImage.setImageResource(R.drawable.ic_action_arrow_downward);
                }

                dirImage.setVisibility(View.VISIBLE);
            } else {
                dirImage.setVisibility(View.INVISIBLE);
            }
        }
    }
}
