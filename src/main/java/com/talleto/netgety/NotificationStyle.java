package com.talleto.netgety;

import android.content.Context;

import app.usage.UsageFormatter;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * NotificationStyle
 *
 * Holds parsed notification templates and provides utilities to format
 * notification title/subtitle strings using runtime tokens like
 * <SPEED>, <UP>, <DOWN> and <WIFI>/<MOBILE>/<USAGE>.
 */
public final class NotificationStyle {

    public static final Factory Factory = new Factory();

    /**
     * Factory responsible for splitting template strings into
     * `NotificationStyle` instances.
     */
    public static final class Factory {
        /**
         * Split a raw template string on <BR> into expanded title, small title,
         * expanded subtitle and small subtitle; missing parts become empty.
         */
        public NotificationStyle parse(String str) {
            // The split is on the literal "<BR>". Only the first four segments are used, so
            // "A<BR>B" gives titles "A" and "B" and empty subtitles.
            List<String> parts = StringsKt.split(str, new String[]{"<BR>"}, false, 0);
            String expandedTitle = CollectionsKt.getOrNull(parts, 0);
            String smallTitle = CollectionsKt.getOrNull(parts, 1);
            String expandedSubtitle = CollectionsKt.getOrNull(parts, 2);
            String smallSubtitle = CollectionsKt.getOrNull(parts, 3);
            return new NotificationStyle(
                    expandedTitle == null ? "" : expandedTitle,
                    smallTitle == null ? "" : smallTitle,
                    expandedSubtitle == null ? "" : expandedSubtitle,
                    smallSubtitle == null ? "" : smallSubtitle,
                    str
            );
        }

        private Factory() {}
    }

    private final String expandedTitle;
    private final String smallTitle;
    private final String expandedSubtitle;
    private final String smallSubtitle;
    private final String line;

    /**
     * Construct an instance from the template string components and the original
     * `line` string for later reference.
     */
    public NotificationStyle(String expandedTitle, String smallTitle, String expandedSubtitle, String smallSubtitle, String line) {
        this.expandedTitle = expandedTitle; //for expandable
        this.smallTitle = smallTitle;
        this.expandedSubtitle = expandedSubtitle;//subtitle for expandable
        this.smallSubtitle = smallSubtitle;
        // The unsplit template text is kept here, but it is not read in this class.
        this.line = line;
    }

    /** Choose which subtitle string to use depending on the layout state. */
    private String selectSubtitle(boolean showAdvanced){
        // The caller passes showMobileAndWifi, so true selects the expanded subtitle.
        return showAdvanced ? expandedSubtitle : smallSubtitle;
    }

    /** Choose which title string to use depending on the layout state. */
    private String selectTitle(boolean advanced){
        return advanced ? expandedTitle : smallTitle;
    }


    /**
     * Replace tokens <WIFI>, <MOBILE> and <USAGE> in a layout template with
     * formatted data values.
     */
    public String formatSummary(Context context, boolean showMobileAndWifi, long wifi, long mobile, int decimalPrecision){
        // Each token is replaced where it appears, and a template without a token is left
        // unchanged. <USAGE> is wifi plus mobile, for example 300 + 700 = 1000 bytes before
        // formatting.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.trim(selectSubtitle(showMobileAndWifi)).toString(),
                "<WIFI>", UsageFormatter.formatBytes(wifi, context, decimalPrecision), false),
                "<MOBILE>", UsageFormatter.formatBytes(mobile, context, decimalPrecision), false),
                "<USAGE>", UsageFormatter.formatBytes(wifi + mobile, context, decimalPrecision), false);
    }

    /** Replace speed tokens like <SPEED>, <UP>, <DOWN> with formatted values. */
    public String formatSpeedText(Context context, boolean showDownloadAndUpload, long upload, long download, int decimalPrecision) {
        // <SPEED> is formatted from upload plus download, with the same precision as <UP> and
        // <DOWN>.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.trim(selectTitle(showDownloadAndUpload)).toString(),
                "<UP>", UsageFormatter.formatBytes(upload, context, decimalPrecision), false),
                "<DOWN>", UsageFormatter.formatBytes(download, context, decimalPrecision), false),
                "<SPEED>", UsageFormatter.formatBytes(upload + download, context, decimalPrecision), false);
    }

}
