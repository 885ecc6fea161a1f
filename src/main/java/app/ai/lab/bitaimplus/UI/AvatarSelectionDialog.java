/*
 * Builds the dialog's whole layout in code: a vertical stack with one horizontal row of number
 * avatars and one of icon avatars, taken from the Constants arrays. Tapping an avatar reports its
 * type and index to the listener, then dismisses the dialog.
 */
package app.ai.lab.bitaimplus.UI;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Shows the avatars of Constants, a row of each type, and hands on the one picked. */
public class AvatarSelectionDialog extends Dialog {

    public interface OnAvatarSelectedListener {
        void onAvatarSelected(String avatarType, int avatarIndex);
    }

    public AvatarSelectionDialog(Context context, OnAvatarSelectedListener listener) {
        super(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        String[] types = {Constants.AVTAR_TYPE_NUMBER, Constants.AVTAR_TYPE_ICON};
        // Paired with types by position, so row t shows avatars[t] under the type types[t].
        int[][] avatars = {Constants.AVTAR_NUMBER, Constants.AVTAR_ICON};
        for (int t = 0; t < types.length; t++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < avatars[t].length; i++) {
                ImageView avatar = new ImageView(context);
                avatar.setImageResource(avatars[t][i]);
                // The lambda needs effectively final copies of the loop variables t and i.
                String type = types[t];
                int index = i;
                avatar.setOnClickListener(v -> {
                    // The index counts within its own type's array; for example, the second icon
                    // reports (AVTAR_TYPE_ICON, 1).
                    listener.onAvatarSelected(type, index);
                    dismiss();
                });
                row.addView(avatar);
            }
            rows.addView(row);
        }
        setContentView(rows);
    }
}
