/*
 * Robolectric tests of sign-in by phone. LoginActivity takes the phone, LoginCodeActivity takes
 * the code read from ServiceStub, and LoginRegister takes a name for new users. Each step starts
 * the next screen, which the test polls for and then takes with next. The register extra on the
 * LoginCodeActivity Intent separates the flows: 1 for a new phone, which leads on to
 * LoginRegister, and 0 for a known one, which goes straight to Home. Outcomes are checked in the
 * Prefs values name, phone, logged and userId.
 */
package com.obrotor.android.alboom;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

import stubs.service.ServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void newUserSignsInByCodeAndRegistersName() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phoneView)).setText("998901110001");
        login.findViewById(R.id.login_next_btn).performClick();
        // The request runs after the click returns, so each step polls until the next activity has
        // been started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        LoginCodeActivity code = next(login, LoginCodeActivity.class);
        ((EditText) code.findViewById(R.id.codeView)).setText(ServiceStub.lastCode("998901110001"));
        code.findViewById(R.id.login_enter_btn).performClick();
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);

        LoginRegister register = next(code, LoginRegister.class);
        ((EditText) register.findViewById(R.id.nameView)).setText("Анна & Ко");
        register.findViewById(R.id.reg_btn).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        next(register, Home.class);
        assertEquals("Анна & Ко", Prefs.getString("name", ""));
        assertEquals("998901110001", Prefs.getString("phone", ""));
        assertEquals(1, Prefs.getInt("logged", 0));
    }

    @Test
    public void knownUserGoesFromCodeStraightHome() throws Exception {
        // signUp makes the phone known to the service with a name before the app ever sees it.
        signUp("998901110002", "Борис");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phoneView)).setText("998901110002");
        login.findViewById(R.id.login_next_btn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // register 0 marks a known user, so no name screen follows the code.
        assertEquals(0, shadowOf(login).peekNextStartedActivity().getIntExtra("register", -1));

        LoginCodeActivity code = next(login, LoginCodeActivity.class);
        ((EditText) code.findViewById(R.id.codeView)).setText(ServiceStub.lastCode("998901110002"));
        code.findViewById(R.id.login_enter_btn).performClick();
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);

        next(code, Home.class);
        assertEquals(1, Prefs.getInt("logged", 0));
        assertEquals("Борис", Prefs.getString("name", ""));
        assertEquals("998901110002", Prefs.getString("phone", ""));
        assertNotNull(Prefs.getString("userId", null));
    }

    @Test
    public void nextAppearsAtElevenCharactersAndRefusalOffersWorkingRetry() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.phoneView);
        View nextBtn = login.findViewById(R.id.login_next_btn);
        View progress = login.findViewById(R.id.loginProgressBarLayout);
        // Next is hidden at ten characters and shown from eleven, whatever the characters are.
        phone.setText("9989011100");
        assertEquals(View.GONE, nextBtn.getVisibility());
        phone.setText("99890111000");
        assertEquals(View.VISIBLE, nextBtn.getVisibility());

        // Eleven characters with spaces still show Next, and the service's refusal must give a
        // retry snackbar, hide the progress and start nothing.
        phone.setText("12345 678 9");   // not a number the service takes
        nextBtn.performClick();
        waitFor(() -> find(login, "Повторить попытку") != null);
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(find(login, "Ошибка сети"));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // Retry sends the field's current text, so the corrected number goes through and, being
        // new, arrives with register 1.
        phone.setText("998901110003");
        find(login, "Повторить попытку").performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(1, next(login, LoginCodeActivity.class).getIntent().getIntExtra("register", -1));
    }

    @Test
    public void wrongCodeIsShownOnTheFieldAndChangePhoneGoesBack() {
        // Built directly with the extras the phone step would pass, skipping LoginActivity.
        Intent intent = new Intent().putExtra("register", 1).putExtra("phone", "998901110004");
        LoginCodeActivity code = Robolectric.buildActivity(LoginCodeActivity.class, intent).setup().get();
        // The phone is shown with a leading plus.
        assertEquals("+998901110004", ((TextView) code.findViewById(R.id.phone_codeView)).getText().toString());
        ((EditText) code.findViewById(R.id.codeView)).setText("12345");
        code.findViewById(R.id.login_enter_btn).performClick();
        TextInputLayout field = code.findViewById(R.id.codeLayout);
        waitFor(() -> field.getError() != null);
        assertEquals("Неправильный код", field.getError().toString());
        assertNull(shadowOf(code).peekNextStartedActivity());

        // Change phone just finishes the code screen.
        code.findViewById(R.id.code_changephonebtn).performClick();
        assertTrue(code.isFinishing());
    }

    @Test
    public void skipAndSignedInUserGoHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skip goes Home without any phone.
        login.findViewById(R.id.login_skip_btn).performClick();
        next(login, Home.class);
        assertTrue(login.isFinishing());

        // With logged set to 1, a fresh LoginActivity must start Home and finish without any
        // input.
        Prefs.putInt("logged", 1);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        next(again, Home.class);
        assertTrue(again.isFinishing());
    }

    /** A user the service knows, with a name. */
    static void signUp(String phone, String name) throws Exception {
        // One base URL; t selects the phone, code and name steps in turn, and the name is
        // URL-encoded as UTF-8 so that Cyrillic text and & survive the query.
        String api = "https://photobook.example/api/auth.php?phone=" + phone;
        get(api + "&t=phone");
        get(api + "&t=code&code=" + ServiceStub.lastCode(phone));
        get(api + "&t=name&name=" + URLEncoder.encode(name, "UTF-8"));
    }
}
