package datalink;

/**
 * Told when a parameter negotiation has completed.
 */
public interface NegotiateListener {
    void negotiateConfirm();
}
