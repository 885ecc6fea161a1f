/*
 * Holds the string keys of the two avatar kinds and, for each kind, four drawable resource ids in
 * a fixed order; the private constructor keeps the class from being instantiated.
 */
package app.ai.lab.bitaimplus.UI;

import app.ai.lab.bitaimplus.R;

/** The avatars a player may pick instead of the Google photo. */
public final class Constants {
    public static final String AVTAR_TYPE_NUMBER = "number";
    public static final String AVTAR_TYPE_ICON = "icon";
    public static final int[] AVTAR_NUMBER = {R.drawable.avatar_number_1, R.drawable.avatar_number_2,
            R.drawable.avatar_number_3, R.drawable.avatar_number_4};
    public static final int[] AVTAR_ICON = {R.drawable.avatar_icon_1, R.drawable.avatar_icon_2,
            R.drawable.avatar_icon_3, R.drawable.avatar_icon_4};

    private Constants() {}
}
