/*
 * Adds endpoints to the base REST v2 client: an OTA token request, the current subscription as a
 * map, and invite status and sending. xself and subscription return inner resource objects that
 * send their requests through the enclosing Api instance.
 */
package net.bradalin.android.foundation.sdk;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.bradalin.api.auth.oauth2.OAuth2Authenticator;
import net.bradalin.api.http.Client;
import net.bradalin.api.json.JsonMapper;

public class Api extends net.bradalin.api.rest.v2.Api {

    public Api(String baseUrl, OAuth2Authenticator authenticator, Client client) {
        super(baseUrl, authenticator, client);
    }

    public RXSelf xself() {
        return new RXSelf();
    }

    public RSubscription subscription() {
        return new RSubscription();
    }

    public class RXSelf {
        public RGet<Ota> ota() {
            return new RGet<>(Api.this, "/user/ota", Ota.class);
        }
    }

    public class RSubscription {
        /**
         * Numeric members are stored as Long. Any other member is converted by JsonMapper with
         * Object as the target type.
         */
        public Map<String, Object> current() throws IOException {
            Map<String, Object> subscription = new HashMap<>();

            for (JsonObject.Member m : Api.this.get("/subscription")) {
                JsonValue v = m.getValue();
                subscription.put(m.getName(), v.isNumber() ? (Object) v.asLong() : JsonMapper.read(v, Object.class));
            }

            return subscription;
        }

        public RInvites invites() {
            return new RInvites();
        }
    }

    public class RInvites {
        public Invites status() throws IOException {
            return read(Invites.class, Api.this.get("/subscription/invites"));
        }

        public void invite(String email) throws IOException {
            // Posts a JSON body holding only the email field; nothing is returned to the caller.
            post("/subscription/invites", new JsonObject().add("email", email));
        }
    }

    /**
     * Boxed Longs so absent numbers can be represented as null.
     */
    public static class Invites {
        public Long emailInvitesCount;
        public Long successfulInvites;
        public Long spaceReceived;
        public Long spaceAvailable;
        public String inviteShortUrl;
    }
}
