/*
 * Runs under Robolectric and checks account rules against the real classes. ErrorResponse bodies
 * are parsed straight from JSON by a helper. The sign-out and validator cases drive requests
 * through TestUtil or call their parse methods directly. Sign-in state is checked through
 * AppContext and the stored preferences.
 */
package com.caldato.baseapp;

import com.caldato.baseapp.http.BaseRequest;
import com.caldato.baseapp.http.impl.AccountManagement.ProfileRequest;
import com.caldato.baseapp.http.impl.AccountManagement.ResetPasswordRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaCredentialsRequest;
import com.caldato.baseapp.http.impl.AccountManagement.helpers.ValidateEmailRequest;
import com.caldato.baseapp.http.impl.AccountManagement.helpers.ValidatePasswordRequest;
import com.caldato.baseapp.http.model.ErrorResponse;
import com.caldato.baseapp.http.model.Profile;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import static com.caldato.baseapp.TestUtil.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the account screens rest on: error bodies, the 401 sign-out, token expiry, profiles, validators. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    // ---- error bodies (ErrorResponse) ----

    @Test
    public void errorCodeWithParamNamesTheStringResource() throws Exception {
        // An errorCode naming a string resource gives the localized text, and httpStatus becomes
        // the code.
        ErrorResponse error = error("{\"httpStatus\":400,\"errorCode\":\"email-taken-err\",\"message\":\"taken\"}");
        assertEquals(string(R.string.email_taken_err), error.getMessage());
        assertEquals("email-taken-err", error.getError());
        assertEquals(400, error.getCode());

        // errorCode with param yields the same resource as email-taken-err, while getError keeps
        // the errorCode alone.
        error = error("{\"errorCode\":\"Email-Taken\",\"param\":\"Err\",\"message\":\"taken\"}");
        assertEquals(string(R.string.email_taken_err), error.getMessage());
        assertEquals("Email-Taken", error.getError());

        // With no errorCode the server message itself names the resource; "error" is the code then.
        error = error("{\"code\":401,\"error\":\"x\",\"message\":\"err_unauthorized\"}");
        // Here the code is read from the code key, as no httpStatus is present.
        assertEquals(string(R.string.err_unauthorized), error.getMessage());
        assertEquals("x", error.getError());
        assertEquals(401, error.getCode());
    }

    @Test
    public void errorWithoutResourceFallsBackToServerMessageThenServerNotResponding() throws Exception {
        // An errorCode with no matching resource falls back to the server message. Without a
        // message either, the text is server_not_responding.
        assertEquals("No such picture.", error("{\"errorCode\":\"image-unknown-err\",\"message\":\"No such picture.\"}").getMessage());
        assertEquals(string(R.string.server_not_responding), error("{\"errorCode\":\"image-unknown-err\"}").getMessage());
        // An empty object still parses, with code 0 and a null error.
        ErrorResponse empty = error("{}");
        assertEquals(string(R.string.server_not_responding), empty.getMessage());
        assertEquals(0, empty.getCode());
        assertNull(empty.getError());
        // A non-numeric httpStatus makes the whole parse return null instead of a fallback.
        assertNull(error("{\"httpStatus\":\"bad\",\"errorCode\":\"email-taken-err\"}"));
    }

    // ---- the 401 sign-out ----

    @Test
    public void refusedTokenSignsOutButOtherErrorsDoNot() throws Exception {
        // A token valid for one more minute signs the user in, so a later sign-out can only come
        // from the 401.
        AppContext.getInstance().userDidLoggedIn("feedbeef", System.currentTimeMillis() + 60000, false);
        Object error = send(new ResetPasswordRequest("nobody@example.com"));
        // A 404 from another request leaves the session alone.
        assertEquals(404, ((ErrorResponse) error).getCode());
        assertTrue(AppContext.getInstance().isUserLoggedIn());

        error = send(new ProfileRequest("feedbeef"));
        // A 401 signs the user out and clears the stored token.
        assertEquals(401, ((ErrorResponse) error).getCode());
        assertFalse(AppContext.getInstance().isUserLoggedIn());
        assertNull(SharedPreferencesUtil.getUserToken(App.getInstance()));
    }

    // ---- token and expiry ----

    @Test
    public void signInReplyGivesTokenExpiryAndReactivation() throws Exception {
        SignInViaCredentialsRequest request = new SignInViaCredentialsRequest("a@example.com", "secret1");
        request.setTaskListener(new TestUtil.Answer());
        // The reply is the array token, expiry in ms, reactivated. 2030-01-01 00:00 UTC is
        // 1893456000 s, and adding 12 h gives 1893499200000 ms. Status REACTIVATED gives true.
        Object[] reply = (Object[]) request.parseResponse("200",
                "{\"tokenInfo\":{\"token\":\"abc\",\"expirationTime\":\"2030-01-01T12:00:00.000+0000\"},\"status\":\"REACTIVATED\"}");
        assertArrayEquals(new Object[]{"abc", 1893499200000L, true}, reply);
        reply = (Object[]) request.parseResponse("200",
                "{\"tokenInfo\":{\"token\":\"abc\",\"expirationTime\":\"2030-01-01T12:00:00.000+0100\"}}");
        // A +0100 offset moves the instant one hour earlier: 1893499200000 − 3600000 =
        // 1893495600000. With no status, reactivation is false.
        assertArrayEquals(new Object[]{"abc", 1893495600000L, false}, reply);
        // An expiry without a time part fails to parse, so parseResponse returns null and the raw
        // reply goes to onErrorResponse.
        assertNull(request.parseResponse("200", "{\"tokenInfo\":{\"token\":\"abc\",\"expirationTime\":\"2030-01-01\"}}"));
    }

    @Test
    public void signedInOnlyUntilTheTokenExpires() {
        AppContext context = AppContext.getInstance();
        context.userDidLoggedIn("abc", System.currentTimeMillis() + 60000, false);
        assertTrue(context.isUserLoggedIn());
        // An expiry one millisecond in the past already counts as signed out.
        context.userDidLoggedIn("abc", System.currentTimeMillis() - 1, false);
        assertFalse(context.isUserLoggedIn());

        // The token and expiry are kept in the preferences and read back from there.
        context.userDidLoggedIn("def", System.currentTimeMillis() + 60000, false);
        // Reloading from preferences restores the token, so userDidLoggedIn persists it.
        context.loadUserInfoFromPreferences();
        assertEquals("def", context.getToken());
        assertTrue(context.isUserLoggedIn());
        context.logoutUser();
        // After logoutUser, a reload finds no session, so logging out also clears the stored
        // values.
        context.loadUserInfoFromPreferences();
        assertFalse(context.isUserLoggedIn());
    }

    // ---- profile ----

    @Test
    public void profileParsing() throws Exception {
        // The non-empty facebookId and empty googleId decide the linked-account flags. version is
        // a numeric string, and lastName is null so the full name is just the first name.
        Profile profile = Profile.fromJSONObject(new JSONObject("{\"id\":\"u1\",\"activated\":true,\"confirmedEmail\":false,"
                + "\"email\":\"a@example.com\",\"facebookId\":\"fb-1\",\"googleId\":\"\",\"firstName\":\"Ann\",\"userName\":\"ann\","
                + "\"version\":\"3\",\"gender\":\"FEMALE\",\"weightKg\":61.8,\"heightCm\":170,\"lastName\":null}"));
        assertEquals("u1", profile.getId());
        assertTrue(profile.isActivated());
        assertFalse(profile.isEmailConfirmed());
        assertEquals("a@example.com", profile.getEmail());
        assertTrue(profile.hasLinkedFacebookAccount());
        assertFalse(profile.hasLinkedGoogleAccount());
        assertEquals("Ann", profile.getFullName());
        assertEquals(3, profile.getVersion());
        assertEquals("FEMALE", profile.getGender());
        // 61.8 kg reads back as 61, so the weight is truncated, not rounded.
        assertEquals(61, profile.getWeightKg());
        assertEquals(170, profile.getHeightCm());

        // An empty object gives empty strings and the localized unspecified gender rather than
        // nulls.
        Profile empty = Profile.fromJSONObject(new JSONObject("{}"));
        assertEquals("", empty.getEmail());
        assertEquals("", empty.getFullName());
        assertEquals(string(R.string.gender_unspecified), empty.getGender());

        // A field of the wrong type, such as a non-numeric version or a non-boolean activated,
        // rejects the whole profile.
        assertNull(Profile.fromJSONObject(new JSONObject("{\"email\":\"a@example.com\",\"version\":\"three\"}")));
        assertNull(Profile.fromJSONObject(new JSONObject("{\"activated\":\"maybe\"}")));
    }

    // ---- validators ----

    @Test
    public void validatorMessagesAreLocalizedOrShownAsSent() {
        ValidateEmailRequest email = new ValidateEmailRequest("a@example.com");
        email.setTaskListener(new TestUtil.Answer());
        // An empty message is returned as an empty string, known codes are localized, other text
        // comes back as sent, and a missing message gives null.
        assertEquals("", email.parseResponse("200", "{\"message\":\"\"}"));
        assertEquals(string(R.string.email_taken_err), email.parseResponse("200", "{\"message\":\"email-taken-err\"}"));
        assertEquals(string(R.string.email_syntax_err), email.parseResponse("200", "{\"message\":\"email-syntax-err\"}"));
        assertEquals("Try another one.", email.parseResponse("200", "{\"message\":\"Try another one.\"}"));
        assertNull(email.parseResponse("200", "{}"));
        // Such a reply still reaches the listener, as a server error.
        TestUtil.Answer answer = new TestUtil.Answer();
        email.setTaskListener(answer);
        // The null parse result is what routes such a reply to onErrorResponse, which hands the
        // listener the localized server-error text.
        email.onErrorResponse("200", "{}");
        assertEquals(string(R.string.s_server_error), answer.result);

        ValidatePasswordRequest password = new ValidatePasswordRequest("abc");
        password.setTaskListener(new TestUtil.Answer());
        assertEquals(string(R.string.pass_short_err), password.parseResponse("200", "{\"message\":\"pass-short-err\"}"));
        // The password validator returns the e-mail code unchanged, so it does not localize that
        // code.
        assertEquals("email-taken-err", password.parseResponse("200", "{\"message\":\"email-taken-err\"}"));
    }

    @Test
    public void aBodyCutShortIsAnErrorNotAReply() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(new JSONObject().put("message", "pass-short-err").toString().getBytes("UTF-8"));
        }
        BasicHttpEntity entity = new BasicHttpEntity();
        // Only half of the gzip bytes are supplied, so the compressed stream ends early.
        entity.setContent(new ByteArrayInputStream(zipped.toByteArray(), 0, zipped.size() / 2));
        entity.setContentEncoding("gzip");
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(entity);
        try {
            // prepareResponse must throw IOException on the truncated body; returning partial text
            // reaches fail().
            new BaseRequest().prepareResponse(response);
            fail();
        } catch (IOException expected) {
        }
    }

    // ---- helpers ----

    private static ErrorResponse error(String json) throws Exception {
        // Parses the JSON and returns whatever fromJSONObject gives, including null for rejected
        // bodies.
        return ErrorResponse.fromJSONObject(new JSONObject(json));
    }

    private static String string(int id) {
        // Resolves the expected localized text through the app instance, so assertions follow the
        // current string resources.
        return App.getInstance().getString(id);
    }
}
