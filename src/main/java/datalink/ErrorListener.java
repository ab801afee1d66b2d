package datalink;

import ax25.ParamNegotiator;

/**
 * Errors of the parameter negotiation (management data link).
 */
public interface ErrorListener {
    void mdlErrorIndication(ParamNegotiator.ErrorCode errorCode);
}
