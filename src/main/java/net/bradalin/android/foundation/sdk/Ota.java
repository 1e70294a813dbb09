/*
 * Body of the /user/ota response, holding a single token string.
 */
package net.bradalin.android.foundation.sdk;

public class Ota {
    public String token;
}
