package com.prisavia.common;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The error of a failed web API request: the message and error code of the response's
 * ResponseStatus where the service sent one, else the HTTP status and the error's own text.
 */
public class ErrorResponse {
    private String message;
    private String errorCode;

    public ErrorResponse(VolleyError error) {
        message = error.getMessage() != null ? error.getMessage() : error.toString();
        errorCode = "";
        if (error.networkResponse != null) {
            errorCode = String.valueOf(error.networkResponse.statusCode);
            if (error.networkResponse.data != null) {
                try {
                    JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                    JSONObject status = body.optJSONObject("ResponseStatus");
                    if (status != null) {
                        message = status.optString("Message", message);
                        errorCode = status.optString("ErrorCode", errorCode);
                    }
                } catch (JSONException ignored) {
                    // not a JSON body: keep the status code and the error's text
                }
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
