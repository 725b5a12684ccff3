/*
 * Robolectric tests of ordering an album. Most tests first sign a new user in, then write a
 * three-page album to storage, then order it through MakeOrder. They then drive OrderResult,
 * MapPreview, Orders or Messages with the Intent that MakeOrder started. The helpers must run in
 * this order: signIn stores the user in Prefs, album writes the files whose name and type
 * MakeOrder is expected to show, and order fills the address, picks terminal payment and returns
 * the started OrderResult Intent. Expected values that the test cannot predict, such as uid, date
 * and coordinates, are read back from the service's getorder.php and messages.php replies, and
 * ServiceStub changes an order's status and paid flag.
 */
package com.obrotor.android.alboom;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.pixplicity.easyprefs.library.Prefs;

import net.gotev.uploadservice.UploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Random;

import stubs.service.ServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends AppTestBase {

    /**
     * Album id shared by album(), the MakeOrder extras and the albumid expected back in result
     * Intents; it also names the folder albm123456 under Alboom.
     */
    private static final int ALBUM = 123456;

    @Test
    public void orderIsPlacedAndOpensOrderResult() throws Exception {
        signIn();
        // The album must be on storage before MakeOrder is built, because its name and type are
        // asserted right after setup.
        album();
        MakeOrder make = Robolectric.buildActivity(MakeOrder.class, new Intent().putExtra("albumid", ALBUM)).setup().get();
        assertEquals("Летний альбом", text(make, R.id.mo_albumname));
        assertEquals("Классика", text(make, R.id.mo_albumtype));

        // First click with the address still empty: the order must be refused with an error on the
        // address layout, the progress overlay must stay hidden and no activity may start.
        make.findViewById(R.id.mo_orderbtn).performClick();
        idle();
        assertEquals("Введите адрес", String.valueOf(((TextInputLayout) make.findViewById(R.id.mo_addresslayout)).getError()));
        assertEquals(View.GONE, make.findViewById(R.id.mo_progresslayout).getVisibility());
        assertNull(shadowOf(make).getNextStartedActivity());

        // order() reuses this same screen, so this second click carries the address and terminal
        // payment; it must start OrderResult with the same albumid and finish MakeOrder.
        Intent result = order(make);
        assertEquals(ALBUM, result.getIntExtra("albumid", 0));
        assertNotNull(result.getStringExtra("orderid"));
        assertTrue(make.isFinishing());
    }

    @Test
    public void orderResultShowsTheOrderUploadsThePagesAndGoesHome() throws Exception {
        signIn();
        album();
        // order(null) builds its own MakeOrder; only the returned Intent is kept and passed to
        // OrderResult.
        Intent intent = order(null);
        String id = intent.getStringExtra("orderid");
        OrderResult result = Robolectric.buildActivity(OrderResult.class, intent).setup().get();
        // Details arrive after setup returns, so the test polls until the details layout is
        // visible before reading any field.
        waitFor(() -> result.findViewById(R.id.or_detailslayout).getVisibility() == View.VISIBLE);
        // The service's own record of the order supplies the date and uid to compare with, since
        // neither is fixed by the test.
        JSONObject order = new JSONObject(get("https://photoprint.example/api/getorder.php?orderid=" + id));
        assertEquals("№ " + id, text(result, R.id.or_title));
        assertEquals("Классика", text(result, R.id.or_albumtypeview));
        assertEquals("150,000 сум", text(result, R.id.or_priceview));
        assertEquals("Терминал", text(result, R.id.or_paytypeview));
        assertEquals("ул. Навои, 1", text(result, R.id.or_addressview));
        assertEquals(order.getString("orderdate"), text(result, R.id.or_dateview));
        assertEquals(order.getString("uid"), text(result, R.id.or_idview));
        // A fresh order is in the waiting state, which is shown with this text (see the status
        // table further down).
        assertEquals("Фотографии загружаются", text(result, R.id.or_statusview));
        assertEquals("Нет", text(result, R.id.or_paidview));
        // Once the details are shown, the loader must be hidden.
        assertEquals(View.GONE, result.findViewById(R.id.or_detailsloader).getVisibility());

        // uploadservice's UploadService runs each recorded upload Intent, as the system would.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records startService calls, so the loop takes each recorded Intent off
        // the queue and runs it through a real UploadService, one startCommand per Intent (flags
        // 0, startId 1), until the queue is empty.
        int uploads = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; uploads++) {
            Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1);
        }
        // Three uploads, matching the three pages that album() writes.
        assertEquals(3, uploads);
        // After the uploads have run, the service is expected to move the order from waiting to
        // ordered; the raw reply is searched as text, not parsed.
        waitFor(() -> get("https://photoprint.example/api/getorder.php?orderid=" + id).contains("\"status\":\"ordered\""));

        // Done must start Home and finish the result screen.
        result.findViewById(R.id.or_donebtn).performClick();
        next(result, Home.class);
        assertTrue(result.isFinishing());
    }

    @Test
    public void mapPreviewShowsTheDeliveryPoint() throws Exception {
        signIn();
        album();
        Intent intent = order(null);
        JSONObject order = new JSONObject(get("https://photoprint.example/api/getorder.php?orderid=" + intent.getStringExtra("orderid")));
        OrderResult result = Robolectric.buildActivity(OrderResult.class, intent).setup().get();
        waitFor(() -> result.findViewById(R.id.or_detailslayout).getVisibility() == View.VISIBLE);
        // The map button must start MapPreview with the latitude and longitude the service stored
        // for the order. The -1 defaults make a missing extra fail the comparison, and a delta of
        // 0 demands exact equality.
        result.findViewById(R.id.or_mapbtn).performClick();
        Intent shown = shadowOf(result).getNextStartedActivity();
        assertEquals(MapPreview.class.getName(), shown.getComponent().getClassName());
        assertEquals(order.getDouble("latitude"), shown.getDoubleExtra("lat", -1), 0);
        assertEquals(order.getDouble("longitude"), shown.getDoubleExtra("lon", -1), 0);

        // Kept as a controller so the activity can be taken through pause, stop and destroy at the
        // end.
        ActivityController<MapPreview> map = Robolectric.buildActivity(MapPreview.class, shown).setup();
        // No Play services here: the MapView is shown with the library's own notice instead of the map.
        MapView mapView = map.get().findViewById(R.id.map_view);
        assertTrue(mapView.isShown());
        assertNotNull(find(mapView, "Alboom won't run without Google Play services, which are not supported by your device."));
        map.get().findViewById(R.id.map_backbtn).performClick();
        assertTrue(map.get().isFinishing());
        // Ends the MapPreview lifecycle after its back button has finished it.
        map.pause().stop().destroy();
    }

    @Test
    public void orderOfAnAlbumNoLongerOnTheDeviceStillOpens() throws Exception {
        signIn();
        album();
        Intent intent = order(null);
        // Only info.alb is removed; albums.alb still lists the album and the page photos stay on
        // storage.
        new File(storage, "Alboom/albm" + ALBUM + "/info.alb").delete();   // e.g. the album deleted in Albums
        OrderResult result = Robolectric.buildActivity(OrderResult.class, intent).setup().get();
        waitFor(() -> result.findViewById(R.id.or_detailslayout).getVisibility() == View.VISIBLE);
        // The album type still appears, so it is taken from the service record and not from the
        // deleted file.
        assertEquals("Классика", text(result, R.id.or_albumtypeview));
        // With the album gone from the device, no page upload service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void unknownOrderShowsRetryDialogThatFetchesAgain() throws Exception {
        // No signIn here: the order id 999999 is one the service does not know, so the fetch must
        // fail and show the network error dialog.
        album();
        OrderResult result = Robolectric.buildActivity(OrderResult.class,
                new Intent().putExtra("orderid", "999999").putExtra("albumid", ALBUM)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ошибка сети, невозможно соединится с сервером", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is the retry: the loader must show again at once, and after the
        // second failed fetch a new dialog object replaces this one. The details layout stays
        // hidden throughout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.or_detailsloader).getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(View.GONE, result.findViewById(R.id.or_detailslayout).getVisibility());
    }

    @Test
    public void eachOrderStatusHasItsTextAndColourAndPaidShowsYes() throws Exception {
        signIn();
        album();
        Intent intent = order(null);
        // Paid is set once and holds for all six screens below, each of which must show Да.
        ServiceStub.setPaid(intent.getStringExtra("orderid"), true);
        // Each row pairs a service status with the text OrderResult is expected to show; row s
        // matches colours[s], so waiting and ordered both use the yellow background.
        String[][] statuses = {
                {"waiting", "Фотографии загружаются"}, {"ordered", "Ожидание"}, {"accepted", "Заказано"},
                {"done", "Готов к доставке"}, {"delivered", "Доставлено"}, {"canceled", "Отменено"}};
        int[] colours = {R.drawable.statusbg_yellow, R.drawable.statusbg_yellow, R.drawable.statusbg_light,
                R.drawable.statusbg_blue, R.drawable.statusbg_green, R.drawable.statusbg_red};
        for (int s = 0; s < statuses.length; s++) {
            // The status is changed on the service before each new OrderResult is built, so each
            // pass reads it fresh.
            ServiceStub.setStatus(intent.getStringExtra("orderid"), statuses[s][0]);
            OrderResult result = Robolectric.buildActivity(OrderResult.class, intent).setup().get();
            waitFor(() -> result.findViewById(R.id.or_detailslayout).getVisibility() == View.VISIBLE);
            TextView status = result.findViewById(R.id.or_statusview);
            assertEquals(statuses[s][1], status.getText().toString());
            // The status name is the assertion message, so a failure names the status;
            // getCreatedFromResId gives the drawable resource the background was created from.
            assertEquals(statuses[s][0], colours[s], shadowOf(status.getBackground()).getCreatedFromResId());
            assertEquals("Да", text(result, R.id.or_paidview));
        }
    }

    @Test
    public void refusedOrderShowsNetworkSnackbarWhoseRetrySendsAgain() throws Exception {
        // Only a phone is stored, with no userId or logged flag, so the order is sent for a user
        // the service refuses.
        Prefs.putString("phone", "998900000001");   // a number the service does not know
        album();
        MakeOrder make = Robolectric.buildActivity(MakeOrder.class, new Intent().putExtra("albumid", ALBUM)).setup().get();
        ((EditText) make.findViewById(R.id.mo_addressview)).setText("ул. Навои, 1");
        make.findViewById(R.id.mo_orderbtn).performClick();
        // The refusal shows as a snackbar found by its text in the decor view, with a retry action
        // beside it; the progress overlay must be hidden again.
        waitFor(() -> find(make.getWindow().getDecorView(), "Ошибка сети") != null);
        View retry = find(make.getWindow().getDecorView(), "Повторить попытку");
        // The first snackbar's text view is kept so that a later one can be told apart by
        // identity.
        View first = find(make.getWindow().getDecorView(), "Ошибка сети");
        assertEquals(View.GONE, make.findViewById(R.id.mo_progresslayout).getVisibility());

        // Retry must show the progress overlay at once, then, after it hides, a second error view
        // that is not the first one, and still no activity is started.
        retry.performClick();
        assertEquals(View.VISIBLE, make.findViewById(R.id.mo_progresslayout).getVisibility());
        waitFor(() -> make.findViewById(R.id.mo_progresslayout).getVisibility() == View.GONE);
        waitFor(() -> { View v = find(make.getWindow().getDecorView(), "Ошибка сети"); return v != null && v != first; });
        assertNull(shadowOf(make).getNextStartedActivity());
    }

    @Test
    public void ordersListsTheUsersOrdersAndOpensOne() throws Exception {
        signIn();
        // Before album() and order() the new user has no orders, so once the progress bar hides,
        // the empty view with its text is expected.
        Orders empty = Robolectric.buildActivity(Orders.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.orders_progressbar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.orders_emptyview).getVisibility());
        assertEquals("У вас пока нет заказов", text(empty, R.id.orders_emptyview));

        album();
        Intent placed = order(null);
        JSONObject order = new JSONObject(get("https://photoprint.example/api/getorder.php?orderid=" + placed.getStringExtra("orderid")));
        Orders orders = Robolectric.buildActivity(Orders.class).setup().get();
        LinearLayout list = orders.findViewById(R.id.orders_container);
        // Rows are added after setup, so the test polls until the container has a child, then
        // demands exactly one.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, orders.findViewById(R.id.orders_emptyview).getVisibility());
        View item = list.getChildAt(0);
        // The row is numbered by the service uid, not by the orderid extra.
        assertEquals("№ " + order.getString("uid"), ((TextView) item.findViewById(R.id.order_number)).getText().toString());
        assertEquals("Классика", ((TextView) item.findViewById(R.id.order_albumtype)).getText().toString());
        assertEquals("Фотографии загружаются", ((TextView) item.findViewById(R.id.order_status)).getText().toString());
        assertEquals(order.getString("orderdate"), ((TextView) item.findViewById(R.id.order_date)).getText().toString());

        // Tapping the row must open OrderResult carrying both the orderid and the album id of the
        // placed order.
        item.performClick();
        OrderResult result = next(orders, OrderResult.class);
        assertEquals(placed.getStringExtra("orderid"), result.getIntent().getStringExtra("orderid"));
        assertEquals(ALBUM, result.getIntent().getIntExtra("albumid", 0));
    }

    @Test
    public void messagesListsTheUsersMessages() throws Exception {
        signIn();
        Messages empty = Robolectric.buildActivity(Messages.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.messages_progressbar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.messages_emptyview).getVisibility());
        assertEquals("У вас пока нет сообщений", text(empty, R.id.messages_emptyview));

        album();
        String id = order(null).getStringExtra("orderid");
        // The messages the service holds for this phone; the first entry's date must match the
        // single row shown.
        JSONArray sent = new JSONArray(get("https://photoprint.example/api/messages.php?phone=" + Prefs.getString("phone", "")));
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        LinearLayout list = messages.findViewById(R.id.messages_container);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, messages.findViewById(R.id.messages_emptyview).getVisibility());
        String uid = new JSONObject(get("https://photoprint.example/api/getorder.php?orderid=" + id)).getString("uid");
        // Here the uid follows № without a space, unlike the "№ " titles asserted elsewhere.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.message_text)).getText().toString().contains("№" + uid));
        assertEquals(sent.getJSONObject(0).getString("date"), ((TextView) list.getChildAt(0).findViewById(R.id.message_date)).getText().toString());
    }

    /** A new user signed in through the service, stored as LoginCodeActivity stores one. */
    private static void signIn() throws Exception {
        // 1000000 + nextInt(9000000) lies in 1000000..9999999, so the phone is always 12 digits,
        // 99893 plus 7 more; for example nextInt giving 234 yields 998931000234. The random suffix
        // makes each call very likely to register a user the service has not seen.
        String phone = "99893" + (1000000 + new Random().nextInt(9000000));
        get("https://service.example/api/auth.php?t=phone&phone=" + phone);
        // The code the service issued for this phone is taken from ServiceStub and sent back; the
        // reply must hold userid and name.
        JSONObject user = new JSONObject(get("https://service.example/api/auth.php?t=code&phone=" + phone + "&code=" + ServiceStub.lastCode(phone)));
        Prefs.putString("userId", user.getString("userid"));
        Prefs.putString("name", user.getString("name"));
        Prefs.putString("phone", phone);
        // With logged set to 1, LoginActivity goes straight to Home, as SignInTest checks.
        Prefs.putInt("logged", 1);
    }

    /** A finished three-page album of the first catalogue type, as AlbumDetails and AlbumEditor write it. */
    private void album() throws Exception {
        File dir = new File(storage, "Alboom/albm" + ALBUM);
        dir.mkdirs();
        JSONArray pages = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // original and new point to the same photo file for each page, and thumb is left
            // empty.
            String photo = photo("p" + i + ".jpg", 40 + i, 40).getPath();
            pages.put(new JSONObject().put("original", photo).put("thumb", "").put("new", photo));
        }
        // pagecount 3 matches the three entries in pages; the type Классика is the text the
        // screens are expected to show.
        JSONObject info = new JSONObject().put("name", "Летний альбом").put("type", "Классика").put("typeid", 1)
                .put("albumid", ALBUM).put("width", 20).put("height", 20).put("depth", 15).put("pagecount", 3)
                .put("back", 1).put("aspectwidth", 1).put("framesize", 0).put("aspectheight", 1.0)
                .put("date", "Mon Jun 02 10:00:00 UTC 2025").put("coveraspectwidth", 1).put("coveraspectheight", 0.93)
                .put("pages", pages);
        // albums.alb is written as a JSON array holding only ALBUM.
        write(new File(storage, "Alboom/albums.alb"), "[" + ALBUM + "]");
        write(new File(dir, "info.alb"), info.toString());
    }

    /** Orders the album through MakeOrder (a new one when null), paid by terminal; the OrderResult Intent. */
    private static Intent order(MakeOrder make) {
        // A given screen is reused so that a caller can first check it, as the first test does
        // after its failed click.
        MakeOrder screen = make != null ? make
                : Robolectric.buildActivity(MakeOrder.class, new Intent().putExtra("albumid", ALBUM)).setup().get();
        ((EditText) screen.findViewById(R.id.mo_addressview)).setText("ул. Навои, 1");
        // Terminal payment, which OrderResult later shows as Терминал.
        screen.findViewById(R.id.mo_terminal).performClick();
        screen.findViewById(R.id.mo_orderbtn).performClick();
        // The progress overlay must be visible right after the click, before any reply.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mo_progresslayout).getVisibility());
        // peek leaves the Intent queued and getNextStartedActivity then removes it, so the
        // caller's own later getNextStartedActivity on this screen finds nothing further.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderResult.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
