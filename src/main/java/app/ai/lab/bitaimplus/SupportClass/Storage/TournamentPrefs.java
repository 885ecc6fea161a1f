package app.ai.lab.bitaimplus.SupportClass.Storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cached tournament state that the screen renders from: members_list_json (members keyed by
 * email), members_required and past_result_doc_id.
 */
public class TournamentPrefs {
    private final SharedPreferences prefs;

    private TournamentPrefs(Context context) {
        prefs = context.getSharedPreferences("TournamentPrefs", Context.MODE_PRIVATE);
    }

    public static TournamentPrefs of(Context context) {
        return new TournamentPrefs(context);
    }

    public SharedPreferences sp() {
        return prefs;
    }
}
