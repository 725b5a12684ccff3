/*
 * Robolectric tests for the album screens, using AppTestBase's helpers for storage, files, view
 * text and waiting. They load the three album types in AlbumSelectorActivity, refresh the list and
 * open one in AlbumDetails. They check prices and picker limits, and create an album from two
 * picked photos, checking the files it writes under Alboom. They also list, edit and delete stored
 * albums in Albums and check AlbumViewer's buttons. Tests that read stored albums write the files
 * first and then build the screen, so the screen reads them in its own onCreate.
 */
package com.obrotor.android.alboom;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.maplejaw.library.PhotoPickActivity;
import com.obrotor.alboom.viewer.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activities are built with Robolectric.buildActivity(...).setup(), which runs create, start and
 * resume before returning.
 */
public class AlbumsTest extends AppTestBase {

    @Test
    public void albumTypesListRefreshesAndOpenDetails() throws Exception {
        AlbumSelectorActivity selector = openSelector();
        ViewGroup list = selector.findViewById(R.id.as_albumtypecontainer);
        // The expected name and size of the three rows, in order; the size line reads, for
        // example, "размеры: 15x15cm".
        String[][] types = {{"Классика", "20x20"}, {"Мини", "15x15"}, {"Панорама", "30x20"}};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i][0], text(list.getChildAt(i), R.id.name));
            assertEquals("размеры: " + types[i][1] + "cm", text(list.getChildAt(i), R.id.size));
        }
        assertEquals(View.GONE, selector.findViewById(R.id.progressBarAlbumTypes).getVisibility());

        // Baseline count of Volley dispatcher threads. A refresh that built its own RequestQueue
        // would start more dispatchers and change the count.
        long dispatchers = dispatchers();
        pull(selector.findViewById(R.id.swiperefresh));
        // The list must already be empty right after onRefresh, before any answer arrives.
        assertEquals(0, list.getChildCount());
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(3, list.getChildCount());
        assertEquals(dispatchers, dispatchers());   // the refresh started no new request threads

        list.getChildAt(2).performClick();
        Intent intent = shadowOf(selector).getNextStartedActivity();
        assertEquals(AlbumDetails.class.getName(), intent.getComponent().getClassName());
        // Tapping the row at index 2 must pass id 2 and a "response" string that contains that
        // type's name.
        assertEquals(2, intent.getIntExtra("id", -1));
        assertTrue(intent.getStringExtra("response").contains("Панорама"));
    }

    @Test
    public void createsAlbumFromPickedPhotosAndOpensEditor() throws Exception {
        File a = photo("a.jpg", 40, 40);
        File b = photo("b.jpg", 40, 40);
        File alboom = new File(storage, "Alboom");
        alboom.mkdirs();
        // The index holds one existing id, so the test can check that the new id is appended after
        // it.
        write(new File(alboom, "albums.alb"), "[111]");

        AlbumDetails details = openType(1);
        View screen = details.getWindow().getDecorView();
        assertEquals("Мини - инфо", text(screen, R.id.select_album_title));
        assertTrue(text(screen, R.id.description).startsWith("Маленький альбом"));
        // Prices use a comma as the thousands separator and the "сум" suffix; the old price must
        // be visible and struck through.
        assertEquals("75,000 сум", text(screen, R.id.price));
        TextView old = details.findViewById(R.id.oldprice);
        assertEquals("90,000 сум", old.getText().toString());
        assertEquals(View.VISIBLE, old.getVisibility());
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("15x15cm", text(screen, R.id.size));

        details.findViewById(R.id.album_create).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        // Type 1 caps the picker at 11 photos, while the album it creates gets 12 pages (checked
        // below).
        assertEquals(11, pick.getIntExtra("max_pick_count", 0));
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, pick).setup().get();
        // b is ticked before a, to check that pages keep the pick order rather than the name
        // order.
        tick(picker, b);
        tick(picker, a);
        ArrayList<View> done = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(done, "Готово", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        // The picker's result is handed to AlbumDetails by hand through receiveResult; only then
        // does it write the album and start the editor.
        shadowOf(details).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent editor = shadowOf(details).getNextStartedActivity();
        assertEquals(AlbumEditor.class.getName(), editor.getComponent().getClassName());
        int id = editor.getIntExtra("albumid", 0);
        // With 111 stored and a new id N, the index becomes [111,N].
        assertEquals("[111," + id + "]", read(new File(alboom, "albums.alb")));
        JSONObject info = new JSONObject(read(new File(alboom, "albm" + id + "/info.alb")));
        assertEquals("Мини", info.getString("type"));
        assertEquals(id, info.getInt("albumid"));
        JSONArray pages = info.getJSONArray("pages");
        // 12 pages: the two picked photos first, in pick order, then ten pages with empty
        // originals.
        assertEquals(12, pages.length());
        assertEquals(b.getAbsolutePath(), pages.getJSONObject(0).getString("original"));
        assertEquals(a.getAbsolutePath(), pages.getJSONObject(1).getString("original"));
        for (int i = 2; i < 12; i++) {
            assertEquals("", pages.getJSONObject(i).getString("original"));
        }
    }

    @Test
    public void typeWithBackPageAndNoSaleShowsOnePriceAndPicksMaxpage() {
        AlbumDetails details = openType(0);
        assertEquals("150,000 сум", text(details.getWindow().getDecorView(), R.id.price));
        assertEquals(View.GONE, details.findViewById(R.id.oldprice).getVisibility());
        details.findViewById(R.id.album_create).performClick();
        // Type 0 shows only the current price, because the old-price view is GONE, and its picker
        // limit is 20.
        assertEquals(20, shadowOf(details).getNextStartedActivity().getIntExtra("max_pick_count", 0));
    }

    @Test
    public void myAlbumsListNewestFirstEditsAndDeletesTheTappedOne() throws Exception {
        // album() returns the Alboom folder, which is reused below for the index and for the
        // deletion checks.
        File alboom = album(200001, "Старый", "Classic");
        album(200002, "Новый", "Mini");
        // The index stores 200001 before 200002, and the list must show them reversed, with the
        // last id as the first row.
        write(new File(alboom, "albums.alb"), "[200001,200002]");

        Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
        idle();
        RecyclerView list = albums.findViewById(R.id.albums_container);
        assertEquals(View.GONE, albums.findViewById(R.id.albums_authbtn).getVisibility());
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Новый", text(row, R.id.albums_title));
        assertEquals("Mini", text(row, R.id.albums_type));
        // The row time is the stored date reformatted as day.month.year | hours:minutes, matching
        // the moment album() sets.
        assertEquals("05.03.2024 | 14:30", text(row, R.id.albums_time));
        assertEquals("Старый", text(list.getChildAt(1), R.id.albums_title));

        // Tapping the cover reveals that row's edit and delete buttons.
        row.findViewById(R.id.albums_image).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.albums_editbtn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.albums_deletebtn).getVisibility());
        row.findViewById(R.id.albums_editbtn).performClick();
        Intent edit = shadowOf(albums).getNextStartedActivity();
        assertEquals(AlbumEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(200002, edit.getIntExtra("albumid", 0));

        row.findViewById(R.id.albums_deletebtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить альбом?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming must delete the album folder, rewrite the index without the id and remove the
        // row; idle() first runs the queued main-thread work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(alboom, "albm200002").exists());
        assertTrue(new File(alboom, "albm200001/info.alb").exists());
        assertEquals("[200001]", read(new File(alboom, "albums.alb")));
        assertEquals(1, list.getChildCount());
        assertEquals("Старый", text(list.getChildAt(0), R.id.albums_title));
    }

    @Test
    public void noStoredAlbumsShowsNoAlbumsText() throws Exception {
        File alboom = new File(storage, "Alboom");
        alboom.mkdirs();
        File index = new File(alboom, "albums.alb");
        // An empty list, a broken file and no file at all.
        for (String stored : new String[] {"[]", "{broken", null}) {
            if (stored == null) {
                index.delete();
            } else {
                write(index, stored);
            }
            // A new activity is built each round, so each stored state is read fresh in onCreate.
            Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
            // The same view, albums_authbtn, carries the no-albums text; in the listing test above
            // it is GONE.
            TextView text = albums.findViewById(R.id.albums_authbtn);
            assertEquals(View.VISIBLE, text.getVisibility());
            assertEquals("У вас пока нет альбомов", text.getText().toString());
        }
    }

    @Test
    public void finishedAlbumOpensOrderAnd3DViewer() {
        Intent intent = new Intent().putExtra("albumid", 200003).putExtra("albumname", "Лето");
        AlbumViewer viewer = Robolectric.buildActivity(AlbumViewer.class, intent).setup().get();
        viewer.findViewById(R.id.av_open).performClick();
        Intent unity = shadowOf(viewer).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals("Лето", unity.getStringExtra("albumname"));
        // Both the done and next buttons must start MakeOrder with the viewer's album id.
        for (int button : new int[] {R.id.av_donebtn, R.id.av_next}) {
            viewer.findViewById(button).performClick();
            Intent order = shadowOf(viewer).getNextStartedActivity();
            assertEquals(MakeOrder.class.getName(), order.getComponent().getClassName());
            assertEquals(200003, order.getIntExtra("albumid", 0));
        }
        viewer.findViewById(R.id.av_closebtn).performClick();
        // The close button must leave the viewer finishing.
        assertTrue(viewer.isFinishing());
    }

    private static AlbumSelectorActivity openSelector() {
        AlbumSelectorActivity selector = Robolectric.buildActivity(AlbumSelectorActivity.class).setup().get();
        ViewGroup list = selector.findViewById(R.id.as_albumtypecontainer);
        // The types arrive over the network, so the helper waits for the first row before
        // returning.
        waitFor(() -> list.getChildCount() > 0);
        return selector;
    }

    private static AlbumDetails openType(int index) {
        AlbumSelectorActivity selector = openSelector();
        ((ViewGroup) selector.findViewById(R.id.as_albumtypecontainer)).getChildAt(index).performClick();
        // Returns the AlbumDetails started by the tap on the row at the given index.
        return next(selector, AlbumDetails.class);
    }

    private static long dispatchers() {
        // Thread.getAllStackTraces lists the live threads; only Volley NetworkDispatcher threads
        // are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Runs the refresh the app registered, as a pull-down does (the layout keeps it private). */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the support library names this field
        // differently.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void tick(PhotoPickActivity picker, File photo) {
        ArrayList<View> found = new ArrayList<>();
        // The picker's checkbox for a photo is found by its content description, the photo's
        // absolute path; get(0) throws if the photo is not listed.
        picker.getWindow().getDecorView().findViewsWithText(found, photo.getAbsolutePath(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((CheckBox) found.get(0)).setChecked(true);
    }

    /** A stored album as AlbumDetails writes it: albm<id>/info.alb with a cover page. */
    private File album(int id, String name, String type) throws Exception {
        File dir = new File(storage, "Alboom/albm" + id);
        dir.mkdirs();
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 14, 30);
        // One page whose original, thumb and new values are all empty strings.
        JSONObject page = new JSONObject().put("original", "").put("thumb", "").put("new", "");
        // The date is stored as Date.toString() text; the listing test expects Albums to turn it
        // into the row time.
        write(new File(dir, "info.alb"), new JSONObject().put("name", name).put("type", type).put("albumid", id)
                .put("aspectwidth", 1).put("aspectheight", 0.2).put("date", date.getTime().toString())
                .put("pages", new JSONArray().put(page)).toString());
        // Returns the Alboom folder, the parent of albm<id>.
        return dir.getParentFile();
    }
}
