package com.caldato.baseapp;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.HTTPServiceProxyListener;
import com.caldato.baseapp.http.impl.AccountManagement.SignInRequests.SignInViaCredentialsRequest;
import com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests.SignUpViaCredentialsRequest;
import com.caldato.baseapp.http.impl.MyRecipes.AddToBookmarksRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Helpers of the tests: the replacement server, waiting for the app's background requests, a new start of
 * AppContext, the app's requests, accounts made and signed in through the app's requests or screens, and
 * what the screens show.
 */
public class TestUtil {

    /** The password of the accounts the helpers make. */
    public static final String PASSWORD = "secret1";

    private static int sAccounts;

    public static void startServer() {
        StubServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** waitFor, with the main looper's clock running on so that layout passes happen. */
    public static void waitWithClock(final Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    /**
     * Drops the AppContext singleton, as a new start of the app does: the next one reads its preferences and
     * files again. AppContext is a static singleton that outlives each test's application; screens other
     * tests left started stay registered with it and would be told of a sign-out.
     */
    public static void restartAppContext() {
        try {
            Field instance = AppContext.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a request of the app against the replacement server; returns what it answered, or its error. */
    public static Object send(HTTPServiceProxy request) throws Exception {
        return answer(request).result;
    }

    /** Runs a request of the app against the replacement server and returns what it answered; fails on an error. */
    public static Object call(HTTPServiceProxy request) throws Exception {
        Answer answer = answer(request);
        assertFalse("error " + answer.result, answer.failed);
        return answer.result;
    }

    private static Answer answer(HTTPServiceProxy request) throws Exception {
        final Answer answer = new Answer();
        request.setTaskListener(answer);
        request.execute(RuntimeEnvironment.getApplication());
        waitFor(() -> answer.done);
        return answer;
    }

    /** The listener of a request: keeps its result or error. */
    public static class Answer implements HTTPServiceProxyListener {
        Object result;
        boolean failed;
        boolean done;

        public void onStartService(HTTPServiceProxy proxy, boolean newTask) {
        }

        public void onInProgress(HTTPServiceProxy proxy) {
        }

        public void onResponse(HTTPServiceProxy proxy, Object response) {
            result = response;
            done = true;
        }

        public void onError(HTTPServiceProxy proxy, Object error) {
            failed = true;
            onResponse(proxy, error);
        }

        public void onSystemError(HTTPServiceProxy proxy, Exception e) {
            failed = true;
            onResponse(proxy, e);
        }
    }

    public static String uniqueEmail() {
        return "user" + System.nanoTime() + "-" + (++sAccounts) + "@example.com";
    }

    /** Makes an account with PASSWORD on the server through the app's sign-up request; returns its e-mail. */
    public static String newAccount() throws Exception {
        String email = uniqueEmail();
        call(new SignUpViaCredentialsRequest(email, PASSWORD, false));
        return email;
    }

    /** Signs in through the app's sign-in request, keeps the token as the app does and bookmarks the recipes given. */
    public static void signIn(String email, String... bookmarks) throws Exception {
        Object[] token = (Object[]) call(new SignInViaCredentialsRequest(email, PASSWORD));
        AppContext.getInstance().userDidLoggedIn((String) token[0], (Long) token[1], false);
        for (String uri : bookmarks) {
            call(new AddToBookmarksRequest(uri, (String) token[0]));
        }
    }

    /** Signs up a new account with e-mail and PASSWORD through the sign-up screen; returns its e-mail. */
    public static String signUpOnScreen() throws Exception {
        String email = uniqueEmail();
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.etPassword)).setText(PASSWORD);
        ((CheckBox) signUp.findViewById(R.id.cbTerms)).setChecked(true);
        signUp.onSignUpClicked(null);
        waitWithClock(signUp::isFinishing);
        assertTrue(AppContext.getInstance().isUserLoggedIn());
        return email;
    }

    /** Signs in with the e-mail and PASSWORD on the sign-in screen of the intent (null: the screen on its own). */
    public static void signInOnScreen(Intent intent, String email) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etPassword)).setText(PASSWORD);
        signIn.onSignInClicked(null);
        waitWithClock(signIn::isFinishing);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static DialogFragment shownDialog(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    public static String dialogMessage(FragmentActivity activity, String tag) {
        return text(shownDialog(activity, tag).getView(), R.id.message_text);
    }
}
