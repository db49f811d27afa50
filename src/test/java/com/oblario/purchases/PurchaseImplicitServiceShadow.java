package com.oblario.purchases;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for implicit service intents, for the purchase tests and the start: Android refuses
 * them only to apps that target Lollipop or later and lets older ones (this game targets 19) through,
 * while Robolectric 4.18.1 refuses them to every app.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PurchaseImplicitServiceShadow extends ShadowContextImpl {
    /**
     * Below Lollipop the check is skipped, as on a device.
     * purchaseReachesItsServiceOnCurrentVersions raises the target SDK to run Robolectric's check.
     */
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
