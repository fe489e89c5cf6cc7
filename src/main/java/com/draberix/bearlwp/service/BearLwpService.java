/*
 * Runs a live wallpaper that loops an animated GIF from the app's raw resources, chosen by a
 * resource id read from private preferences into the static liveGif. Each engine decodes that
 * resource into a Movie, and update picks the frame from the wall clock, draws it and reschedules
 * itself on the shared handler every 40 ms while visible. Visibility changes start or cancel that
 * loop and decode the resource again, so a new liveGif value takes effect then.
 */
package com.draberix.bearlwp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.draberix.bearlwp.R;

import java.io.IOException;
import java.io.InputStream;

public class BearLwpService extends WallpaperService {
    private static final String TAG = "BearLwpService";
    /**
     * Built when the class loads, so it posts to that thread's looper, and all engines share it.
     */
    private static final Handler handler = new Handler();
    public static int  liveGif;
    SharedPreferences settings;

    @Override
    public Engine onCreateEngine() {
        settings = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Falls back to the bundled bearlwp01 resource when nothing is stored.
        liveGif = settings.getInt("my_liveGif", R.raw.bearlwp01);
        try {
            return new GifWallpaperEngine();
        } catch (Exception e) {
            Log.i(TAG, "onCreateEngine: File not found! "+e);
            stopSelf();
            // Stops the service and hands back no engine if decoding fails.
            return null;
        }
    }


    private class GifWallpaperEngine extends Engine {
        private Runnable runnable;
        private Movie movie;
        private int duration;
        int timeElapsed;

        public GifWallpaperEngine() throws IOException {
            super();

            initWall(getResources().openRawResource(liveGif));
        }

        public void initWall(InputStream gif) throws IOException {
            if (gif == null) {
                throw new IOException("Unable to open gif");
            }
            try{
                movie = Movie.decodeStream(gif);
                duration = movie.duration();
            }finally{
                gif.close();
            }
            timeElapsed = -1;
            // Made once so that every removeCallbacks call targets the same instance that was
            // posted.
            if (runnable == null) runnable = new Runnable() {
                @Override
                public void run() {
                    update();
                }
            };
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(runnable);
        }

        void draw(Canvas canvas){
            float x_factor = (float)canvas.getWidth() / movie.width();
            float y_factor = (float)canvas.getHeight() / movie.height();
            // The larger factor covers the whole canvas and crops the overflow; a 480x480 GIF on a
            // 1080x1920 canvas gets 4.0, is drawn 1920 wide, and sits at offsetX -420.
            float factor = Math.max(x_factor, y_factor);
            float offsetX = canvas.getWidth()/2f - movie.width()/2f*factor;
            float offsetY = canvas.getHeight()/2f - movie.height()/2f*factor;

            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(factor, factor);

            movie.draw(canvas,0,0);
            canvas.restore();

            movie.setTime(timeElapsed);

        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                update();
            } else {
                handler.removeCallbacks(runnable);
            }
            try {
                initWall(getResources().openRawResource(liveGif));
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

        void update(){
            tick();
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    draw(canvas);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            // Clearing first keeps at most one pending frame, even when update is called directly.
            handler.removeCallbacks(runnable);
            if (isVisible()) {
                handler.postDelayed(runnable, 40);
            }


        }

        void tick(){
            // A zero duration, as for a still image, becomes 1 so the modulo never divides by
            // zero; with 1200 ms, the current time mod 1200 gives the position in the loop.
            duration = movie.duration() > 0 ? movie.duration() : 1;
            movie.setTime((int) (System.currentTimeMillis() % duration));
        }
    }
}
