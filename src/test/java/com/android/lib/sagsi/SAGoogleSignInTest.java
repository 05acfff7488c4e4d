package com.android.lib.sagsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SAGoogleSignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SAGoogleSignInAuthInfo> heard = new ArrayList<>();
    private final SAGoogleSignIn signIn = new SAGoogleSignIn(app);

    @After
    public void signOut() {
        Auth.GoogleSignInApi.setAccount(null);
    }

    /** startLogin opens SAGoogleLoginActivity, which opens the sign-in screen; that screen ends with the given result. */
    private void login(int resultCode, Intent data) {
        signIn.startLogin("client-id", "scope-a,scope-b", heard::add);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SAGoogleLoginActivity.class.getName(), started.getComponent().getClassName());

        SAGoogleLoginActivity activity = Robolectric.buildActivity(SAGoogleLoginActivity.class, started).setup().get();
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signInScreen.requestCode);

        shadowOf(activity).receiveResult(signInScreen.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithoutAccountEndsSilently() {
        login(Activity.RESULT_CANCELED, null);

        // The screen's empty result broadcast reaches the receiver and is dropped.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> SAGoogleSignIn.CAST_RECEIVER_KEY.equals(i.getAction())));
        assertTrue(heard.isEmpty());
        assertFalse(signIn.getSAGoogleSignInAuthInfo().isResult());
    }

    @Test
    public void loginWithAccountHandsOverServerAuthCode() {
        Auth.GoogleSignInApi.setAccount(new GoogleSignInAccount("server-auth-code"));

        login(Activity.RESULT_OK, new Intent());

        assertEquals(1, heard.size());
        assertTrue(heard.get(0).isResult());
        assertEquals("server-auth-code", heard.get(0).getAuthToken());
    }
}
