/*
 * Builds each file and folder icon outline once, at class load, as static Android Path objects
 * made from SVG path data. The sm helper keeps a shape in the 26x29 design box. The lg helper
 * parses the same data again and stretches it with the shared LG matrix into the 60x68 box. Some
 * large variants use their own, more detailed strings, and lgTooth generates the large archive
 * teeth instead of parsing them. Nothing is built lazily; callers read the fields directly.
 */
package net.bradalin.android.app.util;

import android.graphics.Matrix;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

// Outlines of the file and folder icons, drawn in a 26x29 box; the lg* ones are scaled to the 60x68 box.
class BradalinFileIconPaths {

    /**
     * Shared by lg and lgTooth. It must be scaled before any lg field is built, which holds
     * because the static block runs before the field initializers below it in textual order;
     * moving the block under those fields would leave the large paths unscaled.
     */
    private static final Matrix LG = new Matrix();

    static {
        // Non-uniform scale: x by 60/26 ≈ 2.308 and y by 68/29 ≈ 2.345. For example, the file
        // corner at (24,21) maps to about (55.4,49.2).
        LG.setScale(60f / 26f, 68f / 29f);
    }

    /**
     * Each call parses into a new Path, so fields made from the same string, such as the folder
     * and file link backgrounds, never share an object.
     */
    private static Path sm(String data) {
        return PathParser.createPathFromPathData(data);
    }

    /**
     * The freshly parsed path is transformed in place, so the result is already in the 60x68 box.
     */
    private static Path lg(String data) {
        Path path = sm(data);
        path.transform(LG);
        return path;
    }

    // one zipper tooth of the large archive icon
    private static Path lgTooth(int i) {
        Path path = new Path();
        // Teeth alternate right (x=12, even i) and left (x=10, odd i) of the zipper line, each 2
        // wide.
        float x = i % 2 == 0 ? 12 : 10;
        // Teeth stack without gaps, 1.3 apart. i=1 spans y 2.8 to 4.1, and the last one used,
        // i=14, spans 19.7 to 21.0, where the clasp of lgTypeArchive16 begins.
        float y = 1.5f + i * 1.3f;
        path.addRect(x, y, x + 2, y + 1.3f, Path.Direction.CW);
        path.transform(LG);
        return path;
    }

    private static final String FILE = "M2,1H24V21L18,27H2Z";
    /**
     * The outer outline is followed by one inset by a unit and wound the other way (outer
     * clockwise on screen, inner counter-clockwise). Under the default non-zero winding fill, the
     * inner area cancels and only a 1-unit frame is painted; FOLDER_BORDER works the same way.
     */
    private static final String FILE_BORDER = FILE + "M3,2V26H17.6L23,20.6V2Z";
    private static final String FOLDER = "M2,3H10L12,5H24V21L18,27H2Z";
    private static final String FOLDER_BORDER = FOLDER + "M3,4V26H17.6L23,20.6V6H11.6L9.6,4Z";
    private static final String SPLIT_EXTRA = "M2,8H24V10.5H2Z";
    private static final String SPLIT_NORMAL = "M2,8H24V9H2Z";
    /**
     * Triangle filling the lower right corner that FILE and FOLDER cut off between (24,21) and
     * (18,27).
     */
    private static final String FOLD = "M24,21H18V27Z";
    private static final String VAULT = "M9,15H17V22H9Z M10.5,15V13A2.5,2.5 0 0 1 15.5,13V15H14.3V13A1.3,1.3 0 0 0 11.7,13V15Z";
    private static final String EXPORT = "M11.33,12V13.33H15.06L8,21.06L8.94,22L16.67,14.27V18.67H18V12Z";
    private static final String IMPORT = "M14.67,22V20.67H10.94L18,12.94L17.06,12L9.33,19.73V15.33H8V22Z";
    /**
     * Circle of radius 5 centred on (7,22), drawn as two half-circle arcs because an SVG arc
     * ending on its own start point draws nothing.
     */
    private static final String LINK_BG = "M2,22A5,5 0 1 1 12,22A5,5 0 1 1 2,22Z";
    private static final String DL_UL = "M4.3,18.8H5.5V22.3H6.6L4.9,24.8L3.2,22.3H4.3Z M9.1,18.8L10.8,21.3H9.7V24.8H8.5V21.3H7.4Z";
    private static final String DL = "M6.2,18.5H7.8V22H9.5L7,25L4.5,22H6.2Z";
    private static final String UL = "M7,18.5L9.5,21.5H7.8V25H6.2V21.5H4.5Z";
    private static final String SHADOW = "M3,27.3H17.7L16.7,28.5H3Z";
    /**
     * Radius 5.5 around (20,6), one unit more than SHARED_BG at the same centre, so stacking the
     * two leaves a 1-unit ring around the badge.
     */
    private static final String SHARED_BORDER = "M14.5,6A5.5,5.5 0 1 1 25.5,6A5.5,5.5 0 1 1 14.5,6Z";
    private static final String SHARED_BG = "M15.5,6A4.5,4.5 0 1 1 24.5,6A4.5,4.5 0 1 1 15.5,6Z";
    private static final String SHARED = "M20,3A1.3,1.3 0 1 1 20,5.6A1.3,1.3 0 1 1 20,3Z M17.5,9.2C17.5,7.4 22.5,7.4 22.5,9.2Z";

    private static final String AUDIO = "M11,9H17V11H13V18.5A2.5,2.5 0 1 1 11,16.05Z";
    private static final String CODE = "M10,11L6,15L10,19L11,18L8,15L11,12Z M16,11L20,15L16,19L15,18L18,15L15,12Z";
    private static final String TEXT = "M6,8h14v1.5H6z M6,11.5h14v1.5H6z M6,15h14v1.5H6z M6,18.5h9v1.5H6z";
    private static final String VIDEO = "M7,10H19V20H7Z M11,12.5V17.5L15.5,15Z";
    private static final String IMAGE_SUN = "M7,10A2,2 0 1 1 11,10A2,2 0 1 1 7,10Z";
    private static final String IMAGE_BACK = "M11,20L15.5,12.5L20,20Z";
    private static final String IMAGE_FRONT = "M6,20L10,14.5L14,20Z";
    private static final String PDF_BAND = "M5,13H21V19H5Z";
    private static final String SHEET_HEADER = "M6,7h14v2.5H6z";

    static final Path smFileBg = sm(FILE);
    static final Path lgFileBg = lg(FILE);
    static final Path smFileBorder = sm(FILE_BORDER);
    static final Path lgFileBorder = lg(FILE_BORDER);
    static final Path smFolderBg = sm(FOLDER);
    static final Path lgFolderBg = lg(FOLDER);
    static final Path smFolderBorder = sm(FOLDER_BORDER);
    static final Path lgFolderBorder = lg(FOLDER_BORDER);
    static final Path smFolderSplitExtra = sm(SPLIT_EXTRA);
    static final Path lgFolderSplitExtra = lg(SPLIT_EXTRA);
    static final Path smFolderSplitNormal = sm(SPLIT_NORMAL);
    static final Path lgFolderSplitNormal = lg(SPLIT_NORMAL);
    static final Path smFold = sm(FOLD);
    static final Path lgFold = lg(FOLD);
    static final Path smFolderVaultRepo = sm(VAULT);
    static final Path lgFolderVaultRepo = lg(VAULT);
    static final Path smFolderExport = sm(EXPORT);
    static final Path lgFolderExport = lg(EXPORT);
    static final Path smFolderImport = sm(IMPORT);
    static final Path lgFolderImport = lg(IMPORT);
    static final Path smFolderLinkBg = sm(LINK_BG);
    static final Path lgFolderLinkBg = lg(LINK_BG);
    static final Path smFileLinkBg = sm(LINK_BG);
    static final Path lgFileLinkBg = lg(LINK_BG);
    static final Path smDlUl = sm(DL_UL);
    static final Path lgDlUl = lg(DL_UL);
    static final Path smDl = sm(DL);
    static final Path lgDl = lg(DL);
    static final Path smUl = sm(UL);
    static final Path lgUl = lg(UL);
    static final Path smShadow = sm(SHADOW);
    static final Path lgShadow = lg(SHADOW);
    static final Path smFileSharedBorder = sm(SHARED_BORDER);
    static final Path lgFileSharedBorder = lg(SHARED_BORDER);
    static final Path smFileExportBg = sm(SHARED_BG);
    static final Path lgFileExportBg = lg(SHARED_BG);
    static final Path smFileImportBg = sm(SHARED_BG);
    static final Path lgFileImportBg = lg(SHARED_BG);
    static final Path smFileShared = sm(SHARED);
    static final Path lgFileShared = lg(SHARED);

    /**
     * Five 2x2 teeth alternating about x=12 from y=2 to y=12, kept in one path, while the large
     * icon has one field per tooth.
     */
    static final Path smTypeArchive1 = sm("M12,2h2v2h-2z M10,4h2v2h-2z M12,6h2v2h-2z M10,8h2v2h-2z M12,10h2v2h-2z");
    /**
     * A 4x5 clasp whose 2x2.5 inner rectangle runs counter-clockwise against the clockwise outer
     * one, so it shows as a hole.
     */
    static final Path smTypeArchive2 = sm("M10,12.5h4v5h-4z M11,14v2.5h2V14z");
    static final Path lgTypeArchive1 = lgTooth(0);
    static final Path lgTypeArchive2 = lgTooth(1);
    static final Path lgTypeArchive3 = lgTooth(2);
    static final Path lgTypeArchive4 = lgTooth(3);
    static final Path lgTypeArchive5 = lgTooth(4);
    static final Path lgTypeArchive6 = lgTooth(5);
    static final Path lgTypeArchive7 = lgTooth(6);
    static final Path lgTypeArchive8 = lgTooth(7);
    static final Path lgTypeArchive9 = lgTooth(8);
    static final Path lgTypeArchive10 = lgTooth(9);
    static final Path lgTypeArchive11 = lgTooth(10);
    static final Path lgTypeArchive12 = lgTooth(11);
    static final Path lgTypeArchive13 = lgTooth(12);
    static final Path lgTypeArchive14 = lgTooth(13);
    static final Path lgTypeArchive15 = lgTooth(14);
    /**
     * The large clasp starts right under the last tooth at y=21 and is hollowed the same way as
     * the small one.
     */
    static final Path lgTypeArchive16 = lg("M10,21h4v5h-4z M11,22.5v2.5h2v-2.5z");

    static final Path smTypeAudio = sm(AUDIO);
    static final Path lgTypeAudio = lg(AUDIO);
    static final Path smTypeCode = sm(CODE);
    static final Path lgTypeCode = lg(CODE);
    static final Path smTypeText = sm(TEXT);
    static final Path lgTypeText = lg(TEXT);
    static final Path smTypeVideo = sm(VIDEO);
    static final Path lgTypeVideo = lg(VIDEO);

    static final Path smTypeDocument1 = sm("M6,7h14v3H6z");
    static final Path smTypeDocument2 = sm("M6,12h14v1.5H6z M6,15h14v1.5H6z");
    static final Path smTypeDocument3 = sm("M6,18h10v1.5H6z");
    /**
     * The large document variants are separate shapes rather than scaled small ones: a thinner
     * header, two blocks and text lines set beside them.
     */
    static final Path lgTypeDocument1 = lg("M6,7h14v1.5H6z");
    static final Path lgTypeDocument2 = lg("M6,10h6v4H6z");
    static final Path lgTypeDocument3 = lg("M13,10.5h7v1.2h-7z M13,12.8h7v1.2h-7z");
    static final Path lgTypeDocument4 = lg("M14,15.5h6v4h-6z");
    static final Path lgTypeDocument5 = lg("M6,16h7v1.2H6z M6,18.3h7v1.2H6z");
    static final Path lgTypeDocument6 = lg("M6,21h10v1.5H6z");

    static final Path smTypeImage1 = sm(IMAGE_SUN);
    static final Path smTypeImage2 = sm(IMAGE_BACK);
    static final Path smTypeImage3 = sm(IMAGE_FRONT);
    static final Path lgTypeImage1 = lg(IMAGE_SUN);
    static final Path lgTypeImage2 = lg(IMAGE_BACK);
    static final Path lgTypeImage3 = lg(IMAGE_FRONT);

    static final Path smTypePdf = sm(PDF_BAND);
    static final Path lgTypePdf1 = lg("M6,7h14v1.5H6z M6,10h14v1.5H6z");
    static final Path lgTypePdf2 = lg(PDF_BAND);
    static final Path lgTypePdf3 = lg("M6,20.5h14v1.5H6z");
    static final Path lgTypePdf4 = lg("M6,23h6v1.5H6z");

    static final Path smTypePresentation1 = sm("M6,8h14v9H6z");
    static final Path smTypePresentation2 = sm("M12.25,17h1.5v4h-1.5z");
    static final Path smTypePresentation3 = sm("M9,21h8v1.2H9z");
    static final Path lgTypePresentation1 = lg("M5,7h16v1.5H5z");
    /**
     * The 12x7 inner rectangle is wound against the 14x9 outer one, leaving a 1-unit screen frame
     * around the bars of lgTypePresentation4.
     */
    static final Path lgTypePresentation2 = lg("M6,8.5h14v9H6z M7,9.5v7h12v-7z");
    static final Path lgTypePresentation3 = lg("M12.25,17.5h1.5v3.5h-1.5z M9,21h8v1.2H9z");
    static final Path lgTypePresentation4 = lg("M9,13h2v3H9z M12,11h2v5h-2z M15,12h2v4h-2z");

    static final Path smTypeSheet1 = sm("M6,11h6v3H6z M14,11h6v3h-6z M6,16h6v3H6z M14,16h6v3h-6z");
    static final Path smTypeSheet2 = sm(SHEET_HEADER);
    static final Path lgTypeSheet1 = lg("M10,11h4v3h-4z M16,11h4v3h-4z M10,16h4v3h-4z M16,16h4v3h-4z");
    static final Path lgTypeSheet2 = lg(SHEET_HEADER);
    static final Path lgTypeSheet3 = lg("M6,11h2.5v8H6z");

    private BradalinFileIconPaths() {
    }
}
