/*
 * Directivity values decoded from codes '0' to '8' by DirectivityUtil.
 */
package app.aprs;

public enum Directivity { DIRECTIVITY_OMNI, DIRECTIVITY_NE, DIRECTIVITY_E, DIRECTIVITY_SE,
    DIRECTIVITY_S, DIRECTIVITY_SW, DIRECTIVITY_W, DIRECTIVITY_NW, DIRECTIVITY_N }
