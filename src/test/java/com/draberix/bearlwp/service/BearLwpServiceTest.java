/*
 * Robolectric tests check three things about BearLwpService: that the manifest exposes it to the
 * wallpaper picker, that its engine stops scheduling frames once hidden and draws the GIF scaled
 * to cover the canvas, and that a "my_liveGif" preference of 0 makes it stop itself. NATIVE
 * graphics mode backs Bitmap and Canvas with real drawing, so the pixel checks read actual
 * rendered colours.
 */
package com.draberix.bearlwp.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BearLwpServiceTest {
    @Test
    public void pickerFindsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one service must answer the wallpaper intent, so no other component in the
        // manifest claims it.
        assertEquals(1, found.size());
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        // The WallpaperInfo constructor parses the service's wallpaper meta-data and throws if it
        // is missing or malformed, so building it also checks that XML.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(BearLwpService.class.getName(), info.getServiceName());
    }

    @Test
    public void engineDrawsTheGifCoveringTheCanvas() throws Exception {
        WallpaperService.Engine engine = Robolectric.setupService(BearLwpService.class).onCreateEngine();
        // Engine.isVisible() reads this field, so it is set by reflection to make the engine count
        // as visible.
        Field visible = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
        visible.setAccessible(true);
        visible.set(engine, true);
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        // A zero time means the main looper has nothing queued, so hiding the engine must have
        // removed any frame it scheduled while visible.
        assertTrue(shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The engine's draw(Canvas) is not public, so it is called through reflection on a 100x100
        // bitmap.
        Method draw = engine.getClass().getDeclaredMethod("draw", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(engine, new Canvas(bitmap));
        // The 40x20 GIF, a red square at 15..24, 5..14 on blue, is scaled by 5 and moved 50 left.
        assertEquals(0xffe02020, bitmap.getPixel(30, 50));
        // Scaled 200x100, the square covers x 75..124 and y 25..74, or x 25..74 after the shift; x
        // 15 maps to source x 13, left of the square, and so is blue.
        assertEquals(0xff203080, bitmap.getPixel(15, 50));
        assertEquals(0xff203080, bitmap.getPixel(2, 2));
    }

    @Test
    public void missingGifStopsTheService() {
        // commit() writes synchronously, so the value is stored before setupService runs the
        // service.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
                .edit().putInt("my_liveGif", 0).commit();
        BearLwpService service = Robolectric.setupService(BearLwpService.class);
        assertNull(service.onCreateEngine());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
