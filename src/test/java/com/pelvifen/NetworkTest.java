/*
 * Checks how the core detects network changes. It watches ConnectivityManager callbacks, the
 * connectivity broadcast at API level M and the airplane mode broadcast. It also checks
 * calcNetworkState, which turns the previous and current network into a state.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

public class NetworkTest extends CoreTestBase {

    ConnectivityManager connectivity() { return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE); }

    /**
     * Fires onLinkPropertiesChanged on each registered callback, then drains the looper so the
     * core's reaction reaches the listener.
     */
    void linkPropertiesChanged() {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
            callback.onLinkPropertiesChanged(ShadowNetwork.newInstance(1), new LinkProperties());
        idle();
    }

    @Test public void activeNetworkChangeReachesListener() {
        NetworkInfo active = connectivity().getActiveNetworkInfo();
        // With no active network, the first change gives LOST; the repeated change finds the same
        // state and must report nothing.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        linkPropertiesChanged();
        linkPropertiesChanged();
        shadowOf(connectivity()).setActiveNetworkInfo(active);
        linkPropertiesChanged();
        expect(model, "network LOST", "network RESTORED");
        // Exactly two network events, LOST then RESTORED, and none for the repeated change.
        assertEquals(2, model.events.stream().filter(e -> e.startsWith("network")).count());
    }

    @Test public void lostDefaultNetworkIsReported() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // onLost is delivered straight to the registered callbacks while no network is active.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(1));
        idle();
        expect(model, "network LOST");
    }

    @Test public void belowApi24TheConnectivityBroadcastIsWatched() {
        core.unInitialize();
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API level M before initialize; the finally block restores the real value so later
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertEquals(PelvifenCore.kOK, core.initialize(new IniData()));
            // At M no network callback is registered, so the broadcast is the only path that can
            // report the loss.
            assertEquals(0, shadowOf(connectivity()).getNetworkCallbacks().size());
            shadowOf(connectivity()).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            expect(model, "network LOST");
            core.unInitialize();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void airplaneModeBroadcastIsReceived() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Airplane mode on with no active network is expected to give LOST.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        expect(model, "network LOST");
    }

    @Test public void calcNetworkStateOutcomes() {
        Object wifi = "wlan0", mobile = "rmnet0";
        // Null to a network gives RESTORED, a network to null gives LOST, one network to another
        // gives SWITCHED, and the same network or null to null gives UNDEFINED.
        assertEquals(PelvifenCore.NetworkState.RESTORED, core.calcNetworkState(null, wifi));
        assertEquals(PelvifenCore.NetworkState.LOST, core.calcNetworkState(wifi, null));
        assertEquals(PelvifenCore.NetworkState.SWITCHED, core.calcNetworkState(wifi, mobile));
        assertEquals(PelvifenCore.NetworkState.UNDEFINED, core.calcNetworkState(wifi, "wlan0"));
        assertEquals(PelvifenCore.NetworkState.UNDEFINED, core.calcNetworkState(null, null));
    }
}
