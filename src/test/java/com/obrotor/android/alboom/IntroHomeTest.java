/*
 * Walks the intro, home, drawer, profile, phone change and info screens under Robolectric,
 * following each screen to the next through the Intent it starts. The logged, welcomed, name and
 * phone preferences decide which screen opens and what the drawer and profile show, so tests set
 * them before building a screen. Phone changes go through ServiceStub, which setUpHost starts. Its
 * answers arrive off the main thread, so those steps poll with waitFor, and the code a user would
 * receive is read back with ServiceStub.lastCode.
 */
package com.obrotor.android.alboom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pixplicity.easyprefs.library.Prefs;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.service.ServiceStub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroHomeTest extends AppTestBase {

    @Test
    public void introWalksThreePagesThenLeavesToLogin() {
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        LinearLayout dots = intro.findViewById(R.id.welcome_indicator);
        View skip = intro.findViewById(R.id.welcome_skipbtn);
        // Each pass checks one page: three dots with only the current one lit, skip shown except
        // on the last page, and no screen started yet.
        for (int page = 0; page < 3; page++) {
            assertEquals(3, dots.getChildCount());
            for (int i = 0; i < 3; i++) {
                // getCreatedFromResId tells which drawable resource the dot was made from.
                int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
                assertEquals(i == page ? R.drawable.dot_light : R.drawable.dot, dot);
            }
            assertEquals(page == 2 ? View.GONE : View.VISIBLE, skip.getVisibility());
            assertNull(shadowOf(intro).peekNextStartedActivity());
            intro.findViewById(R.id.welcome_nextbtn).performClick();
            idle();
        }
        // Next on the third page leaves for login, marks the user welcomed and finishes the intro.
        next(intro, LoginActivity.class);
        assertEquals(1, Prefs.getInt("welcomed", 0));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipDoesNotWelcomeAndWelcomedUserIsSentOnAtOnce() {
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        // Skip also goes to login but leaves welcomed at 0.
        intro.findViewById(R.id.welcome_skipbtn).performClick();
        next(intro, LoginActivity.class);
        assertEquals(0, Prefs.getInt("welcomed", 0));

        Prefs.putInt("welcomed", 1);
        // A welcomed user is sent straight to login; a welcomed and logged user goes to Home
        // instead.
        next(Robolectric.buildActivity(AppIntro.class).setup().get(), LoginActivity.class);
        Prefs.putInt("logged", 1);
        next(Robolectric.buildActivity(AppIntro.class).setup().get(), Home.class);
    }

    @Test
    public void homeMakesAlbumListAndLeadsToEveryScreen() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        File albums = new File(storage, "Alboom/albums.alb");
        // Opening Home writes the album list as an empty JSON array; trim ignores surrounding
        // whitespace.
        assertEquals("[]", new String(Files.readAllBytes(albums.toPath()), UTF_8).trim());

        int[] buttons = {R.id.home_create_btn, R.id.home_orders_btn, R.id.home_albums_btn};
        Class<?>[] screens = {AlbumSelectorActivity.class, Orders.class, Albums.class};
        // buttons[i] must open screens[i]. assertOpened pops each start, so each check sees only
        // its own button's intent.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertOpened(home, screens[i]);
        }

        // Pending work runs before the drawer opens, so its header reflects the current
        // preferences.
        idle();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        // Signed out, the phone view shows the sign-in label and the name is hidden; the profile
        // button then leads to login.
        assertEquals("Авторизация", text(home, R.id.nav_phoneview));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.nav_nameview).getVisibility());
        home.findViewById(R.id.nav_profile_btn).performClick();
        assertOpened(home, LoginActivity.class);

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_messages, R.id.nav_info, R.id.nav_orders, R.id.nav_albums};
        Class<?>[] targets = {Messages.class, Info.class, Orders.class, Albums.class};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened again before each item, as a user would after the previous
            // choice.
            drawer.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(items[i], 0);
            assertOpened(home, targets[i]);
        }

        Prefs.putInt("logged", 1);   // signed in since the drawer last moved
        Prefs.putString("name", "Вера");
        // Closing and reopening the drawer makes it show the newly stored name.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, home.findViewById(R.id.nav_nameview).getVisibility());
        assertEquals("Вера", text(home, R.id.nav_nameview));
        home.onBackPressed();
        // Back closes the drawer with an animation. Each round moves the clock 50 ms and steps the
        // scroller, for at most 20 rounds, one second in all.
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();   // what each drawn frame does
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closed the drawer; the second finishes Home.
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertOpened(home, PermissionActivity.class);   // asked for storage
    }

    @Test
    public void profileFromDrawerShowsUserAndLeadsToPhoneChange() {
        Prefs.putInt("logged", 1);
        Prefs.putString("name", "Вера");
        Prefs.putString("phone", "998901110020");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("Вера", text(home, R.id.nav_nameview));
        // The stored phone is shown with a leading plus sign, in the drawer and on the profile
        // alike.
        assertEquals("+998901110020", text(home, R.id.nav_phoneview));
        home.findViewById(R.id.nav_profile_btn).performClick();

        Profile profile = next(home, Profile.class);
        assertEquals("Вера", text(profile, R.id.profile_nameview));
        assertEquals("+998901110020", text(profile, R.id.profile_phoneview));
        profile.findViewById(R.id.profile_changephonebtn).performClick();
        next(profile, PhoneChange.class);
    }

    @Test
    public void phoneChangeByCodeStoresNewPhone() throws Exception {
        // The old number is registered with the stub first, so the change has a user to move.
        SignInTest.signUp("998901110030", "Глеб");
        Prefs.putString("phone", "998901110030");
        PhoneChange change = Robolectric.buildActivity(PhoneChange.class).setup().get();
        assertEquals("+998901110030", text(change, R.id.change_oldphoneView));
        PhoneChangeCode code = askCode(change, "998901110031");
        assertEquals("+998901110031", text(code, R.id.changecode_phoneView));
        ((EditText) code.findViewById(R.id.changecode_codeView)).setText(ServiceStub.lastCode("998901110031"));
        code.findViewById(R.id.changecode_enter_btn).performClick();
        // The service answers off the main thread, so the test polls until the code screen starts
        // Home.
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        next(code, Home.class);
        // The phone preference now holds the new number.
        assertEquals("998901110031", Prefs.getString("phone", ""));
    }

    @Test
    public void phoneChangeRefusesTakenNumberAndWrongCode() throws Exception {
        SignInTest.signUp("998901110041", "Дина");
        // Both numbers are registered, so asking to move to the first is refused.
        SignInTest.signUp("998901110040", "Ева");
        Prefs.putString("phone", "998901110040");
        PhoneChange change = Robolectric.buildActivity(PhoneChange.class).setup().get();
        ((EditText) change.findViewById(R.id.change_phoneView)).setText("998901110041");
        change.findViewById(R.id.change_nextbtn).performClick();
        TextInputLayout phoneField = change.findViewById(R.id.change_codeLayout);
        waitFor(() -> phoneField.getError() != null);
        // The refusal is shown as the error of change_codeLayout, and nothing is started.
        assertEquals("Пользователь с таким номером уже зарегистрирован", phoneField.getError().toString());
        assertNull(shadowOf(change).peekNextStartedActivity());

        PhoneChangeCode code = askCode(change, "998901110042");
        ((EditText) code.findViewById(R.id.changecode_codeView)).setText(ServiceStub.lastCode("998901110042") + "1");
        code.findViewById(R.id.changecode_enter_btn).performClick();
        TextInputLayout codeField = code.findViewById(R.id.changecode_codeLayout);
        waitFor(() -> codeField.getError() != null);
        assertEquals("Неправильный код", codeField.getError().toString());
        assertNull(shadowOf(code).peekNextStartedActivity());
        assertEquals("998901110040", Prefs.getString("phone", ""));
    }

    @Test
    public void infoGoesBackOpensDeveloperPageOnlyWithHandlerAndShowsPolicy() {
        Info info = Robolectric.buildActivity(Info.class).setup().get();
        info.findViewById(R.id.developerLayout).performClick();
        // With no activity resolving the view intent, tapping the developer row starts nothing.
        assertNull(shadowOf(info).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_developer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Once the package manager knows an activity for this view intent, the same tap starts it
        // with the same data.
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(view, browser);
        info.findViewById(R.id.developerLayout).performClick();
        Intent opened = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());

        info.findViewById(R.id.useragreementbtn).performClick();
        PrivacyPolicy policy = next(info, PrivacyPolicy.class);
        // The policy screen shows the privacy_policy_text string in full.
        assertEquals(info.getString(R.string.privacy_policy_text), text(policy, R.id.pp_textview));

        info.findViewById(R.id.info_backbtn).performClick();
        assertTrue(info.isFinishing());
    }

    private static PhoneChangeCode askCode(PhoneChange change, String phone) {
        ((EditText) change.findViewById(R.id.change_phoneView)).setText(phone);
        // The next button must be visible once a number is typed.
        assertEquals(View.VISIBLE, change.findViewById(R.id.change_nextbtn).getVisibility());
        change.findViewById(R.id.change_nextbtn).performClick();
        // The code request goes to the stub; the code screen starts only after its answer.
        waitFor(() -> shadowOf(change).peekNextStartedActivity() != null);
        return next(change, PhoneChangeCode.class);
    }

    private static void assertOpened(Activity from, Class<?> screen) {
        // getNextStartedActivity pops the intent, so successive calls check the started screens in
        // order.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
