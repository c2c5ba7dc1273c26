package app.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draralor.mochi_app.PetOverlayService;

/**
 * Lets every pet rest when the screen goes off, if the service's touchEnabled ("rest on screen
 * off") setting is on.
 */
public final class OverlayReceiver extends BroadcastReceiver {
    public final PetOverlayService service;

    public OverlayReceiver(PetOverlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or the setting off, leaves the pets untouched.
        if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || !service.touchEnabled) {
            return;
        }
        // Every pet the service currently shows gets the call.
        for (PetController controller : service.overlays.values()) {
            controller.onScreenOff();
        }
    }
}
