package app.tnc;

/**
 * Modem states named in the torsavo modem program's NEWSTATE lines; getText() is the word as it
 * appears there.
 */
public enum TorsavoState {
    TORSAVO_STATE_DISC("DISC");

    private final String text;

    TorsavoState(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
