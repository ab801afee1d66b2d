/*
 * Converts between directivity codes and display labels. directivityFromCode turns an ASCII digit
 * from a PHG or DFS field into a Directivity. directivityName turns a Directivity into a localized
 * string from the given Context. Both methods are static and keep no state.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

abstract class DirectivityUtil {

    /**
     * Passing null, which directivityFromCode can return, throws NullPointerException because a
     * switch on an enum dereferences its argument.
     */
    static String directivityName(Directivity directivity, Context context) {
        switch (directivity) {
            case DIRECTIVITY_OMNI:
                return context.getString(R.string.p_1_norm_omni_label);
            case DIRECTIVITY_NE:
                return context.getString(R.string.p_2_o45_ne_label);
            case DIRECTIVITY_E:
                return context.getString(R.string.p_3_o90_e_label);
            case DIRECTIVITY_SE:
                return context.getString(R.string.p_4_o135_se_label);
            case DIRECTIVITY_S:
                return context.getString(R.string.p_5_o180_s_label);
            case DIRECTIVITY_SW:
                return context.getString(R.string.p_6_o225_sw_label);
            case DIRECTIVITY_W:
                return context.getString(R.string.p_7_o270_w_label);
            case DIRECTIVITY_NW:
                return context.getString(R.string.p_8_o315_nw_label);
            case DIRECTIVITY_N:
                return context.getString(R.string.p_9_o360_n_label);
            default:
                return null;
        }
    }

    /**
     * Maps '0' to omni and '1' through '8' to the eight compass directions, clockwise from NE. Any
     * other byte, including '9', returns null.
     */
    static Directivity directivityFromCode(byte code) {
        switch (code) {
            case '0':
                return Directivity.DIRECTIVITY_OMNI;
            case '1':
                return Directivity.DIRECTIVITY_NE;
            case '2':
                return Directivity.DIRECTIVITY_E;
            case '3':
                return Directivity.DIRECTIVITY_SE;
            case '4':
                return Directivity.DIRECTIVITY_S;
            case '5':
                return Directivity.DIRECTIVITY_SW;
            case '6':
                return Directivity.DIRECTIVITY_W;
            case '7':
                return Directivity.DIRECTIVITY_NW;
            case '8':
                return Directivity.DIRECTIVITY_N;
            default:
                return null;
        }
    }
}
