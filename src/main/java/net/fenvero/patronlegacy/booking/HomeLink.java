package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import net.fenvero.patronlegacy.AppSettings;
import net.fenvero.patronlegacy.Utils;

import org.json.JSONObject;

/**
 * A site's special: either a link on the home screen, or a kind of performance (subtitled, parent and
 * baby, ...) that performances are matched to by type, price card or cinema code.
 */
public class HomeLink {

    private String id;
    private String name;
    private String message;
    private String link;
    private Boolean hasImage;
    private Boolean special;

    public HomeLink(JSONObject data, AppSettings settings) {
        this.id = EventJsonParser.getString(data, "id", "");
        this.name = EventJsonParser.getString(data, "name", "");
        this.message = EventJsonParser.getString(data, "message", "");
        this.link = EventJsonParser.getString(data, "link", "");
        this.hasImage = EventJsonParser.getBoolean(data, "image", false);
        this.special = EventJsonParser.getBoolean(data, "special", false);

        // A performance type is listed next in standardPerformances, so the lookups that
        // performances use point at that position.
        if (!this.special) {
            // A link adds its lookups before its own entry is appended to standardPerformances.
            // Links must therefore be built in list order. A later link with the same key
            // overwrites the earlier index.
            int index = settings.standardPerformances.size();
            putKey(settings.timeCounts, EventJsonParser.getString(data, "performanceType", ""), index);
            putKey(settings.dateCounts, EventJsonParser.getString(data, "priceCard", ""), index);
            putKey(settings.cinemaCounts, EventJsonParser.getString(data, "cinemaCode", ""), index);
            if (EventJsonParser.getBoolean(data, "subtitled", false)) {
                // When several links are subtitled, the last one built wins.
                settings.performanceIndex = index;
            }
        }
    }

    private static void putKey(Map<String, Integer> map, String key, int index) {
        // Empty keys are skipped, so a link that does not match on a field adds no lookup for it.
        if (!key.equals("")) {
            map.put(key, index);
        }
    }

    public String getName() { return this.name; }
    public String getMessage() { return this.message; }
    public String getLink() { return this.link; }
    public Boolean isSpecial() { return this.special; }

    /**
     * The home-screen view of this link: its image and name, opening the link when tapped. Gives
     * null when there is nothing to show.
     */
    public View createView(final Context context, final AppSettings settings) {
        // With neither a name nor an image there is nothing to tap, so callers get null.
        if (this.name.equals("") && !this.hasImage) {
            return null;
        }
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        if (this.hasImage) {
            ImageView image = new ImageView(context);
            // The image address is the base plus the id plus ".jpg".
            ImageLoader.getInstance().displayImage(settings.getSpecialImageUrl() + this.id + ".jpg", image);
            view.addView(image);
        }
        TextView text = new TextView(context);
        text.setText(this.name);
        text.setPadding(16, 16, 16, 16);
        view.addView(text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is built against the site's web address. An empty result opens nothing.
                String url = Utils.buildUrl(link, settings.getSiteWeb(), false);
                if (!url.equals("")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        return view;
    }
}
