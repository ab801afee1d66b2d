package ax25;

/**
 * Data link errors for to and from layer-3.
 */
public enum DataLinkError {
    /**
     * The segmenter reports DL_ERROR_Y when an item exceeds 128 maximum-length frames.
     */
    DL_ERROR_A,
    DL_ERROR_B,
    DL_ERROR_C,
    DL_ERROR_D,
    DL_ERROR_E,
    DL_ERROR_F,
    DL_ERROR_G,
    DL_ERROR_H,
    DL_ERROR_I,
    DL_ERROR_J,
    DL_ERROR_K,
    DL_ERROR_L,
    DL_ERROR_M,
    DL_ERROR_N,
    DL_ERROR_O,
    DL_ERROR_P,
    DL_ERROR_Q,
    DL_ERROR_R,
    DL_ERROR_S,
    DL_ERROR_T,
    DL_ERROR_U,
    DL_ERROR_V,
    /**
     * From layer-3: too much data to be segmented
     */
    DL_ERROR_Y,
    DL_ERROR_Z
}
