/*
 * Base holder for one file in the browser's list or grid. It forwards clicks and long clicks to
 * the fragment, and in bind() it sets the icon first and then the selection controls. Subclasses
 * extend bind() and fixIcon() for their own layouts.
 */
package net.bradalin.android.app.browser.files;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.bradalin.android.app.model.FFile;
import net.bradalin.app.R;

public abstract class FileViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = FileViewHolder.class.getName();

    protected FileBrowserFragment frag;

    /**
     * Null after construction; bind() reads it through fixIcon and fixActions, so it must be
     * assigned before bind() is called.
     */
    protected FFile item;

    protected ImageView icon;
    protected ImageView check;
    protected TextView name;
    protected ImageButton actions;

    public FFile getItem() {
        return item;
    }

    public FileViewHolder(FileBrowserFragment frag, View itemView) {
        super(itemView);

        this.frag = frag;
        this.item = null;

        this.icon = itemView.findViewById(R.id.icon);
        this.check = itemView.findViewById(R.id.check);

        this.name = itemView.findViewById(R.id.name);
        this.actions = itemView.findViewById(R.id.actions);

        // The listeners read the item field at click time, not at construction, so a recycled
        // holder reports the file it currently shows; the fragment's long-click result decides
        // whether the event is consumed.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileViewHolder.this.frag.onFileClick(item);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return FileViewHolder.this.frag.onFileLongClick(item);
            }
        });
    }

    protected void fixIcon() {
        icon.setVisibility(View.VISIBLE);

        icon.setAlpha(1f);

        icon.setImageBitmap(
            frag.app().icons().getSmall(item)
        );
    }

    protected void fixActions() {
        // In selection mode the actions button becomes INVISIBLE, keeping its space, and the check
        // image plus a blue background mark selected files. Both branches reset the background
        // because a recycled view keeps the last one set.
        if (frag.isInSelectionMode()) {
            actions.setVisibility(View.INVISIBLE);

            if (frag.listSelection.isSelected(item)) {
                check.setImageResource(R.drawable.ic_file_check);

                itemView.setBackgroundResource(R.color.bradalin_blue_2);
            } else {
                check.setImageResource(R.drawable.ic_file_uncheck);

                itemView.setBackgroundResource(android.R.color.transparent);
            }

            check.setVisibility(View.VISIBLE);
        } else {
            actions.setVisibility(View.VISIBLE);

            itemView.setBackgroundResource(android.R.color.transparent);

            check.setVisibility(View.INVISIBLE);
        }
    }

    public void bind() {
        fixIcon();
        fixActions();
    }
}
