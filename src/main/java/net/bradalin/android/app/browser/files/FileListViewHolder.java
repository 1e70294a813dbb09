/*
 * List row for one file, showing the name and, for files only, a detail line with the formatted
 * size and relative modification time; directories hide that line.
 */
package net.bradalin.android.app.browser.files;

import android.view.View;
import android.widget.TextView;

import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.app.R;

public class FileListViewHolder extends FileViewHolder {
    private static final String TAG = FileListViewHolder.class.getName();

    protected TextView extra;

    public FileListViewHolder(final FileBrowserFragment frag, View itemView) {
        super(frag, itemView);

        extra = itemView.findViewById(R.id.extra);
    }

    @Override
    public void bind() {
        super.bind();

        name.setText(item.name);

        if (item.isDir) {
            extra.setVisibility(View.GONE);
        } else {
            // Builds "<size>, <time ago>" from SizeFormatter and the fragment's TimeAgo; the line
            // is made visible again because a recycled row may last have shown a directory.
            StringBuilder sb = new StringBuilder();
            sb.append(
                SizeFormatter.format(item.size)
            );
            sb.append(", ");
            sb.append(
                frag.timeAgo.timeAgo(item.mtime)
            );

            extra.setText(sb.toString());
            extra.setVisibility(View.VISIBLE);
        }
    }
}
