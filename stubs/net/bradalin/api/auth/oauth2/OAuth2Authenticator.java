// Stand-in for the vendor's net.bradalin.api.auth.oauth2.OAuth2Authenticator: OAuth2 code / refresh-token grants at the token URL.
package net.bradalin.api.auth.oauth2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.eclipsesource.json.JsonObject;

import net.bradalin.api.http.Client;
import net.bradalin.api.http.Request;
import net.bradalin.api.http.errors.HttpException;
import net.bradalin.api.json.JsonException;
import net.bradalin.api.json.JsonMapper;

public class OAuth2Authenticator {
    private final Client client;
    private final String tokenUrl;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private String grantCode;
    private String refreshToken;
    private String accessToken;
    private long expires;

    public OAuth2Authenticator(Client client, String tokenUrl, String clientId, String clientSecret, String redirectUri) {
        this.client = client;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    public synchronized void setGrantCode(String code) {
        grantCode = code;
        refreshToken = null;
        accessToken = null;
    }

    public synchronized void setRefreshToken(String token) {
        refreshToken = token;
        accessToken = null;
    }

    // Exchanges a pending grant code first.
    public synchronized String getRefreshToken() throws IOException {
        if (grantCode != null) {
            String code = grantCode;
            grantCode = null;
            token("grant_type=authorization_code&code=" + enc(code) + "&redirect_uri=" + enc(redirectUri));
        }
        return refreshToken;
    }

    public synchronized String getAccessToken() throws IOException {
        if (getRefreshToken() == null) {
            throw new HttpException.Unauthorized("no refresh token", null);
        }
        if (accessToken == null || System.currentTimeMillis() >= expires) {
            token("grant_type=refresh_token&refresh_token=" + enc(refreshToken));
        }
        return accessToken;
    }

    public String getServer() {
        int i = tokenUrl.indexOf("/oauth2/");
        return i < 0 ? null : tokenUrl.substring(0, i);
    }

    private void token(String form) throws IOException {
        byte[] body = (form + "&client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret)).getBytes(StandardCharsets.UTF_8);
        Request request = client.request("POST", tokenUrl);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        JsonObject answer;
        try (InputStream in = request.execute(new ByteArrayInputStream(body), (long) body.length, null).getInputStream()) {
            answer = JsonMapper.parse(in).asObject();
        } catch (HttpException e) {
            if (e.getCode() == 400) {
                throw new HttpException.Unauthorized("token: " + e.getMessage(), e.getError());
            }
            throw e;
        } catch (RuntimeException e) {
            throw new JsonException("bad token answer", e);
        }
        accessToken = answer.getString("access_token", null);
        refreshToken = answer.getString("refresh_token", refreshToken);
        expires = System.currentTimeMillis() + answer.getLong("expires_in", 3600) * 1000 - 10000;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
