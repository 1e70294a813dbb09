/*
 * Deleting here only drops entries from the document cache's offline roots, keyed by each file's
 * mount id and path, rather than deleting anything on a mount. The owning fragment is then asked
 * to list its files again so the view shows the change.
 */
package net.bradalin.android.app.browser.files.offline;

import java.util.Set;

import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.FileOps;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.saf.DocumentCache;

public class OfflineFileOps extends FileOps {
    public OfflineFileOps(FileBrowserFragment frag) {
        super(frag);
    }

    @Override
    public void delete(FilesProvider.FFile file) {
        DocumentCache cache = DocumentCache.getInstance(app());
        cache.removeOfflineRoot(file.mountId, file.path);
        frag.listFiles();
    }

    @Override
    public void delete(Set<FilesProvider.FFile> files) {
        DocumentCache cache = DocumentCache.getInstance(app());

        // The set variant removes every entry first and refreshes the fragment once at the end,
        // not once per file.
        for (FilesProvider.FFile file : files) {
            cache.removeOfflineRoot(file.mountId, file.path);
        }

        frag.listFiles();
    }
}
