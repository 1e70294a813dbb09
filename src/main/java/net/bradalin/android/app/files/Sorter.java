/*
 * Orders FFile lists by name, size or modification time, or leaves them unordered. Sorter.get
 * builds one of four private subclasses, either from an attribute and direction or from an order
 * string such as "-time". The constructor picks the context's first locale and a numeric ICU
 * collator at primary strength. compare keeps folders ahead of files unless mix is set. Otherwise
 * it multiplies the subclass's compareFiles result by dir. sort applies this comparator in place
 * and returns the same list.
 */
package net.bradalin.android.app.files;

import android.content.Context;
import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.bradalin.android.app.model.FFile;

public abstract class Sorter implements Comparator<FFile> {
    public static final int DIR_ASCENDING = 1;
    public static final int DIR_DESCENDING = -1;

    /**
     * These are the prefix characters of an order string. Only the descending one is checked, so
     * any other first character means ascending.
     */
    public static final String SORT_DIRECTION_ASCENDING = "+";
    public static final String SORT_DIRECTION_DESCENDING = "-";

    public static final String SORT_ATTRIBUTE_NONE = "none";
    public static final String SORT_ATTRIBUTE_NAME = "name";
    public static final String SORT_ATTRIBUTE_SIZE = "size";
    public static final String SORT_ATTRIBUTE_TIME = "time";


    int dir;
    boolean mix;

    Locale locale;
    /**
     * Set once in the constructor from locale and used by the name comparisons.
     */
    Collator collator;

    public Sorter(Context ctx) {
        this(ctx, DIR_ASCENDING, false);
    }

    public Sorter(Context ctx, int dir, boolean mix) {
        this.dir = dir;
        this.mix = mix;

        // A null context falls back to Locale.ROOT, which is then used for both lowercasing and
        // collation.
        if (ctx != null) {
            locale = getLocale(ctx);
        } else {
            locale = Locale.ROOT;
        }

        collator = getNameCollator(locale);
    }

    public int dir() {
        return dir;
    }

    protected abstract int compareFiles(FFile a, FFile b);

    @Override
    public int compare(FFile a, FFile b) {
        // Folders come before files whatever dir is, so descending size still lists folders first.
        // Two folders are ordered by name in the direction of dir, and only pairs of files reach
        // compareFiles.
        if (!mix) {
            if (a.isDir && !b.isDir) {
                return -1;
            }
            if (!a.isDir && b.isDir) {
                return 1;
            }
            if (a.isDir && b.isDir) {
                try {
                    return dir * collator.compare(a.name.toLowerCase(locale), b.name.toLowerCase(locale));
                } catch (Exception e) {
                    return a.name.toLowerCase(locale).compareTo(b.name.toLowerCase(locale));
                }
            }
        }

        // With mix set, folders and files sort together purely by compareFiles, and dir -1
        // reverses that order.
        return dir * compareFiles(a, b);
    }

    public List<FFile> sort(List<FFile> files) {
        try {
            Collections.sort(files, this);
        } catch (IllegalArgumentException e) {
            // an inconsistent comparison leaves the list as it is
        }

        return files;
    }

    public abstract String attribute();

    private static class SortByName extends Sorter {
        public SortByName(Context ctx, int dir, boolean mix) {
            super(ctx, dir, mix);
        }

        @Override
        protected int compareFiles(FFile a, FFile b) {
            try {
                return collator.compare(a.name.toLowerCase(locale), b.name.toLowerCase(locale));
            } catch (Exception e) {
                return a.name.toLowerCase(locale).compareTo(b.name.toLowerCase(locale));
            }
        }

        @Override
        public String attribute() {
            return SORT_ATTRIBUTE_NAME;
        }
    }

    private static class SortBySize extends Sorter {
        public SortBySize(Context ctx, int dir, boolean mix) {
            super(ctx, dir, mix);
        }

        @Override
        protected int compareFiles(FFile a, FFile b) {
            // Only the sign of the difference is returned; for example, sizes 100 and 40 give 60,
            // which becomes 1.
            long n = a.size - b.size;

            if (n < 0) {
                return -1;
            } else if (n > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public String attribute() {
            return SORT_ATTRIBUTE_SIZE;
        }
    }

    private static class SortByTime extends Sorter {
        public SortByTime(Context ctx, int dir, boolean mix) {
            super(ctx, dir, mix);
        }

        @Override
        protected int compareFiles(FFile a, FFile b) {
            // Same sign reduction as for size, applied to modification times.
            long n = a.mtime - b.mtime;

            if (n < 0) {
                return -1;
            } else if (n > 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public String attribute() {
            return SORT_ATTRIBUTE_TIME;
        }
    }

    private static class SortByNone extends Sorter {
        public SortByNone(Context ctx, int dir, boolean mix) {
            super(ctx, dir, mix);
        }

        @Override
        protected int compareFiles(FFile a, FFile b) {
            // Every pair compares as equal, so a stable sort keeps the input order. The one
            // exception is that folders still move ahead of files when mix is false.
            return 0;
        }

        @Override
        public String attribute() {
            return SORT_ATTRIBUTE_NONE;
        }
    }

    public static Sorter get(Context context, String attribute, int dir, boolean mix) {
        if (attribute.equals(SORT_ATTRIBUTE_NAME)) {
            return new SortByName(context, dir, mix);
        } else if (attribute.equals(SORT_ATTRIBUTE_SIZE)) {
            return new SortBySize(context, dir, mix);
        } else if (attribute.equals(SORT_ATTRIBUTE_TIME)) {
            return new SortByTime(context, dir, mix);
        } else if (attribute.equals(SORT_ATTRIBUTE_NONE)) {
            return new SortByNone(context, dir, mix);
        } else {
            // An unrecognised attribute falls back to name order.
            return new SortByName(context, dir, mix);
        }
    }

    public static Sorter get(Context context, String order, boolean mix) {
        String attribute;
        int dir;

        // An order that is null, "" or a single character gives name ascending. Otherwise "-size"
        // splits into "-" (descending) and "size", and "+time" gives time ascending.
        if (order == null || order.length() <= 1) {
            attribute = SORT_ATTRIBUTE_NAME;
            dir = DIR_ASCENDING;
        } else {
            String dirStr = order.substring(0, 1);

            attribute = order.substring(1);

            if (dirStr.charAt(0) == SORT_DIRECTION_DESCENDING.charAt(0)) {
                dir = DIR_DESCENDING;
            } else {
                dir = DIR_ASCENDING;
            }
        }

        return Sorter.get(context, attribute, dir, mix);
    }

    public static Sorter defaultSorter(Context ctx) {
        // Name ascending with folders first; a null ctx uses Locale.ROOT.
        return new SortByName(ctx, DIR_ASCENDING, false);
    }

    private static Locale getLocale(Context context) {
        // Returns the first locale of the current resource configuration.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    private static Collator getNameCollator(Locale locale) {
        final RuleBasedCollator collator;

        collator = (RuleBasedCollator) RuleBasedCollator.getInstance(locale);
        // Numeric collation orders digit runs by their value, so "file2" comes before "file10".
        // PRIMARY strength ignores case and accent differences.
        collator.setNumericCollation(true);
        collator.setStrength(Collator.PRIMARY);

        return collator;
    }
}
