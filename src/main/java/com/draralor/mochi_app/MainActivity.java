package com.draralor.mochi_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import app.overlay.OverlayMethodHandler;
import app.overlay.ResetCallback;
import app.securestorage.DartEventSender;
import collection.MapUtil;
import engine.EngineHandle;
import streams.MathUtil;
import tuple.KeyValuePair;
import ui.OverlayView;

/**
 * The app's screen: its own engine draws the UI, and the "mochi/overlay" channel serves the UI's
 * overlay calls. A file shared or opened into the app waits in {@link #importedBytes} until the
 * UI takes it.
 */
public class MainActivity extends Activity {
    /**
     * Static, so the pending import outlives the activity; null until a file is read.
     */
    public static byte[] importedBytes;
    public static String importName;

    public EngineHandle engine;
    public DartEventSender overlayChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle(this);
        overlayChannel = new DartEventSender(engine.messenger, "mochi/overlay");
        overlayChannel.invokeCallback(new OverlayMethodHandler(this));
        setContentView(new OverlayView(this, engine));
        // Only the launching intent is read here; later ones arrive through onNewIntent.
        readImport(getIntent());
        openTab(getIntent());
    }

    /** While the app is up, a new share is pushed to the UI, which clears it by answering. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for anything that reads it later.
        setIntent(intent);
        // Only a successful read is pushed; a failed one leaves the earlier import in place.
        if (readImport(intent)) {
            overlayChannel.invokeMethod("onSharedFile", MapUtil.mapOf(new KeyValuePair("bytes", importedBytes), new KeyValuePair("name", importName)), new ResetCallback());
        }
        openTab(intent);
    }

    @Override
    protected void onDestroy() {
        // Undone in the reverse order of onCreate: the handler first, then the engine.
        overlayChannel.invokeCallback(null);
        engine.destroy();
        super.onDestroy();
    }

    private void openTab(Intent intent) {
        String tab = intent.getStringExtra("open_tab");
        if (tab != null) {
            overlayChannel.invokeMethod("openTab", Collections.singletonMap("tab", tab), null);
        }
    }

    /** Reads the file of a send or view intent into the pending import; false when there is none. */
    private boolean readImport(Intent intent) {
        Uri uri;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else {
            return false;
        }
        if (uri == null) {
            return false;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MathUtil.copy(in, out);
            // The whole file is held in memory.
            importedBytes = out.toByteArray();
            // May be null when the URI has no path.
            importName = uri.getLastPathSegment();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Cannot read the shared file " + uri, e);
            return false;
        }
    }
}
