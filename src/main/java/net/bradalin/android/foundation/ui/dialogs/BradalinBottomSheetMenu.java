/*
 * Shows the items of an XML menu resource as a tappable list in a bottom sheet. fromMenu puts the
 * resource id in the arguments, onCreate parses that XML into Item entries (id, icon, title), and
 * onCreateDialog builds a BottomSheetDialog whose ListView is backed by MenuAdapter over those
 * entries. A tap passes the item's id to the optional OnMenuItemClicked handler and then dismisses
 * the sheet. The sheet is fully expanded when shown. The arguments must be set before onCreate,
 * and items must be parsed before the dialog is built.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BradalinBottomSheetMenu<A extends ABradalinApp> extends BradalinBottomSheetDialogFragment<A> {
    @SuppressWarnings("unused")
    private static final String TAG = BradalinBottomSheetMenu.class.getName();
    /**
     * Tag names recognized while walking the menu XML.
     */
    private static final String XML_MENU = "menu";
    private static final String XML_GROUP = "group";
    private static final String XML_ITEM = "item";
    /**
     * Arguments key for the menu resource id read in onCreate.
     */
    public static final String ARG_MENU_ID = BradalinBottomSheetMenu.class.getName() + ".ARG_MENU_ID";

    /**
     * Filled in onCreate and handed to the adapter; null before that.
     */
    List<Item> items;

    @SuppressWarnings("unchecked")
    public static <T extends ABradalinApp> BradalinBottomSheetMenu<T> fromMenu(int menuId) {
        BradalinBottomSheetMenu<T> sheet = new BradalinBottomSheetMenu<>();
        Bundle args = new Bundle();
        args.putInt(ARG_MENU_ID, menuId);
        sheet.setArguments(args);
        return sheet;
    }

    public BradalinBottomSheetMenu() {
    }

    /**
     * Receives the ListView row id, which MenuAdapter takes from the item's android:id, or 0 if
     * the item had none.
     */
    public interface OnMenuItemClicked {
        void onItemClicked(long id);
    }

    /**
     * attrs wraps the parser, so the values come from whichever item tag the parser is currently
     * on. A missing id or icon reads as 0, and an item must have android:title, since getText
     * returns null otherwise and toString is called on it.
     */
    public Item readItem(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MenuItem);
        int id = a.getResourceId(R.styleable.MenuItem_android_id, 0);
        String title = a.getText(R.styleable.MenuItem_android_title).toString();
        int iconId = a.getResourceId(R.styleable.MenuItem_android_icon, 0);
        // Returns the array to the pool; it must not be read after this.
        a.recycle();

        return new Item(id, iconId, title);
    }

    /**
     * Walks the events from the root menu tag to its matching end and collects items found
     * directly in it or inside group tags. The contents of any other element are skipped. For
     * example, <menu><group><item/></group><foo><item/></foo></menu> yields only the item in the
     * group.
     */
    private List<Item> parseMenu(XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        List<Item> menuItems = new ArrayList<>();

        // On a fresh parser this is START_DOCUMENT, so the loop below advances to the first start
        // tag.
        int eventType = parser.getEventType();
        String tagName;
        boolean isInSubmenu = false;
        String menuTagName = null;

        // first skip first start tag
        do {
            // The first start tag must be menu, and any other root throws. A document with no
            // start tag leaves eventType at END_DOCUMENT, which the main loop turns into an
            // exception.
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (tagName.equals(XML_MENU)) {
                    // Go to next tag
                    eventType = parser.next();
                    break;
                }

                throw new RuntimeException("Expecting menu, got " + tagName);
            }
        } while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);

        boolean reachedEndOfMenu = false;
        while ( !reachedEndOfMenu) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (isInSubmenu) {
                        // Ignore everything
                    } else {
                        tagName = parser.getName();
                        if (tagName.equals(XML_GROUP)) {
                            // seek for end group
                        } else if (tagName.equals(XML_ITEM)) {
                            // Group tags are passed through, so items inside groups are flattened
                            // into the same list.
                            menuItems.add(readItem(attrs));
                        } else if (tagName.equals(XML_MENU)) {
                            // A nested menu (for example inside an item) throws rather than being
                            // flattened.
                            throw new RuntimeException("Submenus not supported.");
                        } else {
                            // An unknown element starts skipping; its name is kept so the matching
                            // end tag can end the skip.
                            menuTagName = tagName;
                            isInSubmenu = true;
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // Checked first, so the end of the skipped element ends skipping before the
                    // other names are looked at.
                    if (isInSubmenu && tagName.equals(menuTagName)) {
                        menuTagName = null;
                        isInSubmenu = false;
                    } else if (tagName.equals(XML_GROUP)) {
                        // seek for end group
                    } else if (tagName.equals(XML_ITEM)) {

                    } else if (tagName.equals(XML_MENU)) {
                        // Stops at the first menu end tag outside a skip; anything after it is
                        // never read.
                        reachedEndOfMenu = true;
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    throw new RuntimeException("Unexpected end of document");
            }

            // Advances after every event, including the one that set reachedEndOfMenu.
            eventType = parser.next();
        }

        return menuItems;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must carry ARG_MENU_ID, so create instances with fromMenu.
        XmlResourceParser parser = getResources().getLayout(getArguments().getInt(ARG_MENU_ID));
        // An attribute view over the same parser, so readItem sees the current tag.
        AttributeSet attrs = Xml.asAttributeSet(parser);

        try {
            this.items = parseMenu(parser, attrs);
        } catch (Exception e) {
            // Wraps every parse failure, including the RuntimeExceptions thrown by parseMenu.
            throw new RuntimeException("Failed to parse menu definition.", e);
        } finally {
            // Closes the parser in finally, so it is released whether or not parsing succeeded.
            parser.close();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    /**
     * Plain field set only on the instance it is given to; when null, a tap just dismisses.
     */
    OnMenuItemClicked itemClickHandler;

    public void setMenuItemHandler(OnMenuItemClicked onMenuItemClicked) {
        itemClickHandler = onMenuItemClicked;
    }

    private Dialog dialog() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        // The adapter inflates rows with an inflater taken from the activity.
        MenuAdapter adapter = new MenuAdapter(requireActivity(), items);
        // The layout must contain bottom_sheet_menu_list_view, or list is null below.
        sheet.setContentView(R.layout.frag_bottom_sheet_menu);

        ListView list = sheet.findViewById(R.id.bottom_sheet_menu_list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (itemClickHandler != null) {
                    // Called before dismiss so the handler runs while the fragment is still
                    // attached.
                    itemClickHandler.onItemClicked(id);
                }
                dismiss();
            }
        });

        // Runs once the dialog exists, so getBehavior's requireDialog succeeds here; it opens the
        // sheet at full height instead of peeking.
        sheet.setOnShowListener(s -> getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED));

        return sheet;
    }

    /**
     * Values read from one item tag by readItem.
     */
    private static class Item {
        int id;
        int iconId;
        String title;
        String content;
        String tooltip;

        public Item(int id, int iconId, String title) {
            this.id = id;
            this.iconId = iconId;
            this.title = title;
        }
    }

    /**
     * Single-view-type adapter that reuses convertView and rebinds the icon and title on every
     * call.
     */
    protected class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<Item> items;

        public MenuAdapter(Context context, List<Item> items) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        /**
         * Replaces the list and tells the ListView to redraw.
         */
        public void setItems(List<Item> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The resource id becomes the click id, so items without android:id all report 0.
            return items.get(position).id;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            Item item = items.get(position);

            if (convertView == null) {
                // The row is inflated with the ListView as parent for its layout params but not
                // attached, since the ListView adds it itself.
                convertView = inflater.inflate(R.layout.item_bottom_sheet_menu, parent, false);
            }

            bindView(convertView, item);

            return convertView;
        }

        private void bindView(View v, Item item) {
            // The item layout must contain item_icon and item_text.
            ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
            TextView text = (TextView) v.findViewById(R.id.item_text);
            icon.setImageResource(item.iconId);

            text.setText(item.title);
        }
    }
}
