/*
 * Stand-in for com.android.volley.AuthFailureError of the modified Volley (not served by the
 * registry): thrown by Request.getHeaders()/getBody() when credentials cannot be supplied.
 */
package com.android.volley;

public class AuthFailureError extends VolleyError {

    public AuthFailureError(String message) {
        super(message);
    }
}
