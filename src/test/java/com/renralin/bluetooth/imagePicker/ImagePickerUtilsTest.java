/*
 * Robolectric tests of ImagePickerUtils.imagePicker. The gallery runs in the real PictureSelector
 * activity, built from the intent the picker starts, and its images come from MediaStoreProvider.
 * The listener appends each chosen file's real path, or "cancel", to picked. Loading happens off
 * the main thread, so idleUntil alternates real sleep with looper time until a condition holds.
 */
package com.renralin.bluetooth.imagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> picked = new ArrayList<>();
    private Activity activity;

    private final ImagePickerListener listener = new ImagePickerListener() {
        public void onResult(ArrayList<LocalMedia> photoList) {
            for (LocalMedia media : photoList) {
                picked.add(media.getRealPath());
            }
        }

        public void onCancel() {
            picked.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        // PictureSelector ignores a call within 600 ms of the last one, by a clock that starts
        // again at each test: a phone has been up for a while, and its last click is long gone.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        // IMAGES is static, so it is cleared to stop files from an earlier test, which are already
        // deleted, from staying listed.
        MediaStoreProvider.IMAGES.clear();
        MediaStoreProvider.IMAGES.add(image("one.png"));
        MediaStoreProvider.IMAGES.add(image("two.png"));
        // Registers the provider under "media", MediaStore's authority, so the library's media
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granting the storage and media permissions lets the gallery load without asking for
        // them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File image(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // Seeding by the name's hash gives each file fixed but distinct pixels; 0xff000000 makes
        // every pixel opaque.
        Random random = new Random(name.hashCode());
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms of real sleep plus 20 ms of looper time, about 5 s of each.
        // On timeout it returns quietly and the assertion that follows fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the gallery as Unity does and waits until it shows both images. */
    private PictureSelectorSupporterActivity openGallery() throws InterruptedException {
        ImagePickerUtils.imagePicker(activity, PictureType.IMAGE_TYPE, 1, 9, false, listener);
        // Robolectric does not launch the started activity, so the gallery is built by hand from
        // the intent that imagePicker started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PictureSelectorSupporterActivity gallery =
                Robolectric.buildActivity(PictureSelectorSupporterActivity.class, intent).setup().get();
        RecyclerView grid = gallery.findViewById(com.luck.picture.lib.R.id.recycler);
        // The grid fills in the background; the test waits until both rows are bound.
        idleUntil(() -> grid.getChildCount() == 2);
        return gallery;
    }

    @Test
    public void choosingTwoImagesGivesTheirPaths() throws Exception {
        PictureSelectorSupporterActivity gallery = openGallery();
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        assertEquals(SelectMimeType.ofImage(), config.chooseMode);
        // The 9 and the false given to imagePicker show up as the maximum selection and no camera
        // tile.
        assertEquals(9, config.maxSelectNum);
        assertFalse(config.isDisplayCamera);
        assertTrue(config.imageEngine instanceof GlideEngine);

        RecyclerView grid = gallery.findViewById(com.luck.picture.lib.R.id.recycler);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).findViewById(com.luck.picture.lib.R.id.btnCheck).performClick();
        }
        // Moves past the 600 ms guard before the complete button, so the library takes the click
        // as a new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gallery.findViewById(com.luck.picture.lib.R.id.ps_complete_select).performClick();
        idleUntil(() -> !picked.isEmpty());
        // The paths come back in the provider's order.
        assertEquals(Arrays.asList(MediaStoreProvider.IMAGES.get(0).getAbsolutePath(),
                MediaStoreProvider.IMAGES.get(1).getAbsolutePath()), picked);
    }

    @Test
    public void backingOutGivesCancel() throws Exception {
        PictureSelectorSupporterActivity gallery = openGallery();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The back key is sent as a down and up pair.
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> !picked.isEmpty());
        assertEquals(Arrays.asList("cancel"), picked);
    }

    @Test
    public void aContextThatIsNoActivityGivesCancel() {
        ImagePickerUtils.imagePicker(activity.getApplication(), PictureType.IMAGE_TYPE, 1, 9, true, listener);
        // An application context is not an activity, so the listener is told "cancel" at once and
        // no gallery opens.
        assertEquals(Arrays.asList("cancel"), picked);
    }

    @Test
    public void eachTypeOpensItsKindOfMedia() {
        PictureType[] types = {PictureType.VIDEO_TYPE, PictureType.AUDIO_TYPE, PictureType.ALL_TYPE};
        int[] modes = {SelectMimeType.ofVideo(), SelectMimeType.ofAudio(), SelectMimeType.ofAll()};
        for (int i = 0; i < types.length; i++) {
            // Each call must be more than 600 ms after the last, or the library ignores it.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            ImagePickerUtils.imagePicker(activity, types[i], 1, 3, true, listener);
            assertEquals(modes[i], SelectorProviders.getInstance().getSelectorConfig().chooseMode);
        }
    }

    @Test
    public void glideEngineLoadsAnImageFile() throws Exception {
        ImageView view = new ImageView(activity);
        // Laying the view out at 16 by 16 gives Glide a target size. centerCrop then scales the
        // 32-pixel image down, so the drawable is 16 wide.
        view.layout(0, 0, 16, 16);
        GlideEngine.createGlideEngine().loadGridImage(activity, MediaStoreProvider.IMAGES.get(0).getAbsolutePath(), view);
        idleUntil(() -> view.getDrawable() != null);
        assertEquals(16, view.getDrawable().getIntrinsicWidth());
    }
}
