/*
 * Drives AlbumEditor and ImageEditor under Robolectric. Each test writes an album folder and
 * info.alb by hand, opens the editor on that album id, then clicks, drags and answers dialogs as a
 * user would. Afterwards it reads info.alb and the exported files back. Image loads and saves can
 * finish on other threads, so steps that wait on them go through loaded or waitFor, which keep
 * running the main looper. Grid child i shows album page i + 1. Page 0 is the cover and, with back
 * 1, the last page is the back.
 */
package com.obrotor.android.alboom;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.maplejaw.library.PhotoPickActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTestBase {

    /**
     * Album id shared by every test: album writes folder albm123456 from it, open passes it as the
     * albumid extra, and the viewer and ImageEditor checks compare against it.
     */
    private static final int ID = 123456;
    /**
     * Exact text of the low-resolution tooltip. find matches the whole text, so this must equal
     * the shown string character for character.
     */
    private static final String LOW_RES = "Низкое разрешение картины, может выглядеть нечётко в печати";

    /** Writes album ID as AlbumDetails does: 4 pages of 4 x 4 units, depth 10, frame 10, given originals. */
    private File album(int back, String... originals) throws Exception {
        // The album folder is Alboom/albm plus the id; the info.alb inside it is what the editor
        // reads and rewrites.
        File dir = new File(storage, "Alboom/albm" + ID);
        dir.mkdirs();
        // albums.alb is overwritten with a one-element JSON array, so the album list holds only
        // this album.
        write(new File(storage, "Alboom/albums.alb"), "[" + ID + "]");
        JSONArray pages = new JSONArray();
        for (String original : originals) {
            // Each original becomes one page with empty thumb and new. An empty original is a
            // blank page, and array order is page order: index 0 is the cover, the last index the
            // back page.
            pages.put(new JSONObject().put("original", original).put("thumb", "").put("new", ""));
        }
        // Width and height 4 and framesize 10 are what the size checks below rest on. At 118 px
        // per unit a 4-unit page is 472 px, and framesize 10 gives a 40 px frame on a 400 px
        // thumbnail.
        write(new File(dir, "info.alb"), new JSONObject().put("name", "Untitled").put("type", "Мини")
                .put("typeid", 7).put("albumid", ID).put("width", 4).put("height", 4).put("depth", 10)
                .put("pagecount", 4).put("back", back).put("aspectwidth", 1).put("framesize", 10)
                .put("aspectheight", 1.0).put("date", "x").put("coveraspectwidth", 1)
                .put("coveraspectheight", 0.8).put("pages", pages).toString());
        return dir;
    }

    private JSONObject info() throws Exception {
        // Reads info.alb afresh on each call, so assertions see what the editor last wrote.
        return new JSONObject(read(new File(storage, "Alboom/albm" + ID + "/info.alb")));
    }

    private static AlbumEditor open() {
        // The editor finds its album only through this albumid extra. setup runs create, start and
        // resume before loaded waits for the images.
        AlbumEditor editor = Robolectric.buildActivity(AlbumEditor.class,
                new Intent().putExtra("albumid", ID)).setup().get();
        loaded(editor);
        return editor;
    }

    /** Waits until Glide has loaded every page shown: their loaders hidden (a hidden back page never loads). */
    private static void loaded(AlbumEditor editor) {
        idle();
        // Runs queued work, then moves the clock 100 ms so delayed posts on the main looper also
        // run before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> {
            GridLayout grid = editor.findViewById(R.id.album_editor_grid);
            // The alternative on the back page keeps albums with back 0 from timing out, since
            // their back loader is never hidden.
            boolean done = editor.findViewById(R.id.coverloader).getVisibility() == View.GONE
                    && (editor.findViewById(R.id.backloader).getVisibility() == View.GONE
                    || editor.findViewById(R.id.backlayout).getVisibility() == View.GONE);
            for (int i = 0; i < grid.getChildCount(); i++) {
                // &= folds every page loader into done, so one page still loading keeps the wait
                // going. An empty grid leaves done resting on the cover and back alone.
                done &= grid.getChildAt(i).findViewById(R.id.pageloader).getVisibility() == View.GONE;
            }
            return done;
        });
    }

    private static boolean shown(ImageView image) {
        // Glide puts a GlideDrawable in the view once a load finishes. A blank page holds some
        // other drawable or none, and instanceof is false for null.
        return image.getDrawable() instanceof GlideDrawable;
    }

    private static View page(AlbumEditor editor, int i) {
        // Grid child i is album page i + 1, since the cover and back sit outside the grid: with 4
        // pages, child 0 is page 1.
        return ((GridLayout) editor.findViewById(R.id.album_editor_grid)).getChildAt(i);
    }

    private static AlertDialog dialog(String message) {
        // The dialog is shown from posted work, so the looper runs first. getLatestDialog is the
        // last one created, which is why the message is checked before any press.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        // The click handler may post further work, such as the next dialog or an activity start,
        // so press idles the looper after it.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Ticks the photo in the picker that the editor opened and hands the picker's result back. */
    private static void pick(AlbumEditor editor, File photo) {
        // getNextStartedActivity pops the intent, so each pick consumes exactly one start.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), started.getComponent().getClassName());
        // The editor must ask for a single photo; the default 0 fails the check if the extra is
        // absent.
        assertEquals(1, started.getIntExtra("max_pick_count", 0));
        // The picker is built from the very intent the editor sent, so it sees the same extras.
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, started).setup().get();
        // The photo is found by the TextView showing its file name, then the done button by its
        // label. Either one not on screen makes find return null and the click throw.
        find(picker, photo.getName()).performClick();
        find(picker, "Готово").performClick();
        // receiveResult delivers the picker's code and data to the editor's onActivityResult, as a
        // real return from the picker would.
        shadowOf(editor).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        loaded(editor);
    }

    /** Runs the ImageEditor that the editor opened, saving the crop, and hands its result back. */
    private static String crop(AlbumEditor editor) {
        Intent started = shadowOf(editor).getNextStartedActivity();
        ImageEditor crop = Robolectric.buildActivity(ImageEditor.class, started).setup().get();
        crop.findViewById(R.id.done_btn).performClick();
        // The crop is saved off the main thread, so the wait polls until the ImageEditor finishes
        // itself.
        waitFor(crop::isFinishing);
        shadowOf(editor).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        loaded(editor);
        // The result extra is a file name relative to the album folder; callers join it with dir.
        return shadowOf(crop).getResultIntent().getStringExtra("result");
    }

    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read: outWidth and outHeight are filled, and
        // no pixels are decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    private static boolean white(int pixel) {
        // Red is not checked. The test photo colour rgb(200, 120, 40) fails on green 120 and blue
        // 40, while a white frame passes even with JPEG noise.
        return Color.blue(pixel) > 230 && Color.green(pixel) > 230;
    }

    @Test
    public void editorShowsPagesPicksCropsAndSavesSettings() throws Exception {
        File cover = photo("a.jpg", 400, 400);
        File small = photo("b.jpg", 100, 100);
        File back = photo("c.jpg", 400, 400);
        File picked = photo("d.jpg", 500, 400);
        // Pages are cover, blank, 100 px, back. So grid child 0 is the blank page 1, and child 1
        // is the 100 px page 2, which is why child 1 is numbered 2.
        File dir = album(1, cover.getPath(), "", small.getPath(), back.getPath());
        AlbumEditor editor = open();

        assertEquals("Untitled", ((TextView) editor.findViewById(R.id.ae_name)).getText().toString());
        // Two grid children: four pages, less the cover and the back.
        assertEquals(2, ((GridLayout) editor.findViewById(R.id.album_editor_grid)).getChildCount());
        assertEquals("Стр. 2", ((TextView) page(editor, 1).findViewById(R.id.pagetext)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.backlayout).getVisibility());
        assertTrue(shown(editor.findViewById(R.id.coverimage)));
        assertTrue(shown(editor.findViewById(R.id.backimage)));
        ImageView empty = page(editor, 0).findViewById(R.id.pageimage);
        assertFalse(shown(empty));
        // Only the 100 px photo is under 4*72 px: its page shows the warning, and a tap its tooltip.
        assertEquals(View.GONE, editor.findViewById(R.id.coverwarningicon).getVisibility());
        View warning = page(editor, 1).findViewById(R.id.warningicon);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The tooltip text is absent until the icon is tapped. idle then lets the posted tooltip
        // appear.
        assertNull(find(editor, LOW_RES));
        warning.performClick();
        idle();
        assertNotNull(find(editor, LOW_RES));

        ((EditText) editor.findViewById(R.id.ae_nameeditor)).setText("Лето");
        // The title view follows the name editor at once, without a save.
        assertEquals("Лето", ((TextView) editor.findViewById(R.id.ae_name)).getText().toString());
        ((SeekBar) editor.findViewById(R.id.ae_framesize)).setProgress(3);

        // The empty page opens the picker; the picked photo lands in the page and in info.alb.
        page(editor, 0).performClick();
        // Picking also saves. Afterwards info.alb holds the picked path at page index 1, the
        // edited name and the frame setting. The setting is stored as 15 for seek bar progress 3,
        // not as the progress itself.
        pick(editor, picked);
        assertTrue(shown(empty));
        assertEquals(picked.getPath(), info().getJSONArray("pages").getJSONObject(1).getString("original"));
        assertEquals("Лето", info().getString("name"));
        assertEquals(15, info().getInt("framesize"));

        // A filled page offers crop and replace; the crop becomes the page's "new".
        View cropBtn = page(editor, 0).findViewById(R.id.page_cropbtn);
        // Crop and replace stay hidden until a filled page is tapped. Tapping the page while empty
        // opened the picker instead.
        assertEquals(View.GONE, cropBtn.getVisibility());
        page(editor, 0).performClick();
        assertEquals(View.VISIBLE, cropBtn.getVisibility());
        assertEquals(View.VISIBLE, page(editor, 0).findViewById(R.id.page_replacebtn).getVisibility());
        cropBtn.performClick();
        String result = crop(editor);
        // The crop's file lies inside the album folder, and its full path becomes page 1's new
        // entry.
        assertEquals(new File(dir, result).getPath(), info().getJSONArray("pages").getJSONObject(1).getString("new"));
        assertTrue(new File(dir, result).exists());
    }

    @Test
    public void editorSwapsDraggedPagesOpensSettingsAndAsksBeforeClosing() throws Exception {
        File cover = photo("a.jpg", 400, 400);
        File small = photo("b.jpg", 100, 100);
        // Pages 1 and 3 use the 400 px photo and page 2 the 100 px one, so only grid child 1 shows
        // a warning before the drag.
        album(1, cover.getPath(), cover.getPath(), small.getPath(), cover.getPath());
        AlbumEditor editor = open();

        // Long-press page 2 and drop it on the cover: the low-resolution photo moves to the cover.
        View dragged = page(editor, 1);
        // The long press starts the drag: performLongClick is true only if a listener handled it,
        // and the carried page is hidden.
        assertTrue(dragged.performLongClick());
        assertEquals(View.INVISIBLE, dragged.getVisibility());
        // The drop listener sits on the cover image's parent, so the events go there, not to the
        // image.
        View target = (View) editor.findViewById(R.id.coverimage).getParent();
        drag(target, DragEvent.ACTION_DRAG_ENTERED, dragged);
        // Entered, then drop, in the order the system sends them; the dragged page travels as the
        // event's local state.
        drag(target, DragEvent.ACTION_DROP, dragged);
        // After the drop the swapped images load again, so the loaders are awaited before the
        // warnings are read.
        loaded(editor);
        assertEquals(View.VISIBLE, dragged.getVisibility());
        // The warnings follow the photos: the 100 px photo now on the cover shows the cover icon,
        // and page 2 loses its icon.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.coverwarningicon).getVisibility());
        assertEquals(View.GONE, page(editor, 1).findViewById(R.id.warningicon).getVisibility());

        BottomSheetBehavior sheet = BottomSheetBehavior.from(editor.findViewById(R.id.bottom_sheet));
        View settings = editor.findViewById(R.id.ae_settingsbtn);
        settings.performClick();
        // The bottom sheet animates its change; settle moves the clock one second so the state is
        // final when read.
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The arrow is turned 180 degrees while the sheet is open.
        assertEquals(180f, editor.findViewById(R.id.ae_uparrow1).getRotation(), 0);
        settings.performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        // Back first closes an open sheet, then asks before closing the editor.
        settings.performClick();
        settle();
        // The first back press only collapses the open sheet and leaves the editor running.
        editor.onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        // The second back press asks before closing; the positive button finishes the editor.
        press(dialog("Закрыть редактор?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Hands a drag event to the view's drag listener, as the system does during a drag. */
    private static void drag(View view, int action, View dragged) {
        // DragEvent has no public constructor. Reflection builds one and sets its action and its
        // local state, the dragged view the listener reads back.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", dragged);
        // getListenerInfo and mOnDragListener are hidden framework members that hold the listener
        // set by setOnDragListener.
        Object info = ReflectionHelpers.callInstanceMethod(view, "getListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
        // Calling onDrag directly skips the framework's dispatch, so only this view sees the
        // event.
        listener.onDrag(view, event);
        idle();
    }

    @Test
    public void doneExportsPagesThumbnailsAndOpensViewer() throws Exception {
        // Only with logged set does done go to the print confirmation; without it done asks to
        // sign in.
        Prefs.putInt("logged", 1);
        File photo = photo("a.jpg", 700, 600);
        // One 700 x 600 photo fills all four pages, above the 4*72 px threshold, so no
        // low-resolution question interrupts the export.
        File dir = album(1, photo.getPath(), photo.getPath(), photo.getPath(), photo.getPath());
        AlbumEditor editor = open();

        editor.findViewById(R.id.ae_donebtn).performClick();
        press(dialog("Альбом готов для распечатки?"), DialogInterface.BUTTON_POSITIVE);
        // Export runs off the main thread, and the viewer's start marks its end. peek leaves the
        // intent in place for the checks below.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(editor).getNextStartedActivity();
        assertEquals(AlbumViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(ID, viewer.getIntExtra("albumid", 0));
        assertEquals("Untitled", viewer.getStringExtra("albumname"));
        // alboom.alb at the storage root holds the album id as plain text.
        assertEquals(String.valueOf(ID), new String(Files.readAllBytes(
                new File(storage, "alboom.alb").toPath()), StandardCharsets.UTF_8));

        JSONArray pages = info().getJSONArray("pages");
        // The cover holds the spine: (1 + 4) x 4 units; 100 of its 400 thumbnail px go to the side strip.
        assertArrayEquals(new int[] {590, 472}, size(pages.getJSONObject(0).getString("new")));
        // The thumbnail is 320 px high, four fifths of 400, and 400 - 100 = 300 px wide.
        assertArrayEquals(new int[] {300, 320}, size(pages.getJSONObject(0).getString("thumb")));
        assertArrayEquals(new int[] {320, 100}, size(info().getString("side")));
        for (int i = 1; i < 4; i++) {
            String page = pages.getJSONObject(i).getString("new");
            // Exported pages are written inside the album folder.
            assertTrue(page.startsWith(dir.getPath()));
            assertArrayEquals(new int[] {472, 472}, size(page));
            Bitmap thumb = BitmapFactory.decodeFile(pages.getJSONObject(i).getString("thumb"));
            assertEquals(400, thumb.getWidth());
            assertEquals(400, thumb.getHeight());
            // Inner pages get a white frame of framesize % (40 px); the back page none.
            assertEquals(i < 3, white(thumb.getPixel(20, 200)));
            assertEquals(i < 3, white(thumb.getPixel(200, 20)));
            assertFalse(white(thumb.getPixel(200, 200)));
        }
    }

    @Test
    public void imageEditorRefusesWhenFullThenCropsTurnedAndFlippedPhoto() throws Exception {
        // Quadrants: top-left red, top-right green, bottom-left blue, bottom-right black.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int q = 0; q < 4; q++) {
            paint.setColor(colours[q]);
            // q % 2 picks the column and q / 2 the row, so q = 3 draws the black 150 x 100
            // rectangle at (150, 100).
            canvas.drawRect(q % 2 * 150, q / 2 * 100, q % 2 * 150 + 150, q / 2 * 100 + 100, paint);
        }
        File photo = new File(storage, "DCIM/q.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        File dir = album(1, photo.getPath(), "", "", "");
        // waspect 1 and haspect 0.5 ask for a 2:1 crop. Width 4 and height 2 units give the 472 x
        // 236 output at 118 px per unit. albumId picks the folder the crop is written into.
        ImageEditor editor = Robolectric.buildActivity(ImageEditor.class, new Intent()
                .putExtra("photo", photo.getPath()).putExtra("waspect", 1f).putExtra("haspect", 0.5f)
                .putExtra("width", 4).putExtra("height", 2).putExtra("albumId", ID)
                .putExtra("pageId", 1).putExtra("image", "")).setup().get();

        // 40 << 20 is 40 MiB, 10240 blocks of 4096 bytes. With that little space, done refuses
        // before saving, and the editor stays open.
        freeSpace(40L << 20);
        editor.findViewById(R.id.done_btn).performClick();
        press(dialog("Невозможно сохранить, освободите место на памяти"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.isFinishing());

        freeSpace(storage.getUsableSpace());
        File moved = new File(dir.getPath() + ".away");   // no folder to write into
        // Renaming the album folder away makes the save itself fail while ample space is reported.
        assertTrue(dir.renameTo(moved));
        editor.findViewById(R.id.done_btn).performClick();
        // The earlier dialog keeps getLatestDialog non-null but was dismissed by its button, so
        // this waits for a finish or a new dialog instead of returning at once.
        waitFor(() -> editor.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
        press(dialog("Невозможно сохранить"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(editor.isFinishing());
        // A failed save leaves the result cancelled. The folder is renamed back for the save that
        // follows.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(moved.renameTo(dir));

        editor.findViewById(R.id.rotate_btn).performClick();
        editor.findViewById(R.id.flip_btn).performClick();
        editor.findViewById(R.id.flip_v_btn).performClick();
        editor.findViewById(R.id.done_btn).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result is a file name inside the album folder.
        File saved = new File(dir, shadowOf(editor).getResultIntent().getStringExtra("result"));
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(472, out.getWidth());
        assertEquals(236, out.getHeight());
        // Turned 90° clockwise then flipped both ways is a quarter turn anticlockwise: 200 x 300,
        // of which the 2:1 crop keeps the middle 100 px rows.
        int[] corners = {out.getPixel(20, 20), out.getPixel(450, 20), out.getPixel(20, 216), out.getPixel(450, 216)};
        int[] expected = {Color.GREEN, Color.BLACK, Color.RED, Color.BLUE};
        for (int c = 0; c < 4; c++) {
            // A summed channel difference under 60 tolerates JPEG error at the sample points.
            assertTrue("corner " + c, Math.abs(Color.red(expected[c]) - Color.red(corners[c]))
                    + Math.abs(Color.green(expected[c]) - Color.green(corners[c]))
                    + Math.abs(Color.blue(expected[c]) - Color.blue(corners[c])) < 60);
        }
    }

    @Test
    public void doneWhenNotLoggedInOffersSaveOrLogin() throws Exception {
        File photo = photo("a.jpg", 400, 400);
        // back is 0 and the last original is empty, so the back layout is hidden and no back page
        // loads.
        album(0, photo.getPath(), photo.getPath(), photo.getPath(), "");
        AlbumEditor editor = open();
        assertEquals(View.GONE, editor.findViewById(R.id.backlayout).getVisibility());
        ((EditText) editor.findViewById(R.id.ae_nameeditor)).setText("Море");
        editor.findViewById(R.id.ae_donebtn).performClick();
        // With no logged preference, done asks to sign in. The negative button saves and closes
        // without signing in.
        press(dialog("Что бы продолжить вам необходимо авторизоваться"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertEquals("Море", info().getString("name"));
        // Four pages were written but three come back: with back 0, the back page is left out of
        // the saved list.
        assertEquals(3, info().getJSONArray("pages").length());

        // Reopening reads the saved info.alb, with the new name and three pages.
        AlbumEditor again = open();
        again.findViewById(R.id.ae_donebtn).performClick();
        press(dialog("Что бы продолжить вам необходимо авторизоваться"), DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login starts in a fresh task that clears the editor's, and the editor finishes too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertTrue(again.isFinishing());
    }

    @Test
    public void doneRefusesEmptyPagesWarnsOnLowResolutionAndRefusesWhenFull() throws Exception {
        Prefs.putInt("logged", 1);
        File small = photo("a.jpg", 100, 100);
        File photo = photo("b.jpg", 400, 400);
        // The cover is 100 px and page 2 is blank. So done first stops at the blank page and, once
        // it is filled, at the low-resolution cover.
        File dir = album(1, small.getPath(), photo.getPath(), "", photo.getPath());
        AlbumEditor editor = open();
        View done = editor.findViewById(R.id.ae_donebtn);
        done.performClick();
        press(dialog("Альбом готов для распечатки?"), DialogInterface.BUTTON_POSITIVE);
        // The blank page stops the export after the confirmation. dialog only checks the message,
        // leaving the dialog open.
        dialog("Страницы не должны быть пустыми");

        page(editor, 1).performClick();
        pick(editor, photo);
        // With 70 MiB reported free, the export gets past the questions and then stops with the
        // low-space message.
        freeSpace(70L << 20);
        done.performClick();
        press(dialog("Альбом готов для распечатки?"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("У некоторых страниц низкое разрешение, при печати может выглядеть не четко. Все равно продолжить?"),
                DialogInterface.BUTTON_POSITIVE);
        dialog("Мало свободного место на диске");
        // A second of clock time passes and still no viewer is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(editor).peekNextStartedActivity());
        // The album folder holds only info.alb, so nothing was exported.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 8000;
        options.outHeight = 6000;
        // 8000 / 4 = 2000 and 6000 / 4 = 1500 still meet 2000 x 1500, while 8 would drop below it,
        // so the result is 4.
        assertEquals(4, AlbumEditor.calculateInSampleSize(options, 2000, 1500));
        // One pixel wider than 8000 / 4 makes 4 too large, leaving 2.
        assertEquals(2, AlbumEditor.calculateInSampleSize(options, 2001, 1500));
        options.outWidth = 300;
        options.outHeight = 200;
        // A request equal to the image size needs no sampling, so the result is 1.
        assertEquals(1, AlbumEditor.calculateInSampleSize(options, 300, 200));
    }
}
