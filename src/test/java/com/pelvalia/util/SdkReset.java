/*
 * Sets private static fields of the SDK's singleton, location, country and analytics classes back
 * to null or false through reflection. It also clears the PlayerConfig singleton's initialized
 * flag and OAuth credentials. Tests call reset before they create anything, as
 * LocationServiceTest's setUp does.
 */
package com.pelvalia.util;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.location.CountryLocator;
import com.pelvalia.util.location.LocationService;

import java.lang.reflect.Field;

/** Clears the SDK's process-wide state, which Robolectric keeps between the tests of one sandbox. */
public final class SdkReset {
    private SdkReset() {
    }

    public static void reset() throws Exception {
        // The tracker is stopped before its field is nulled, because once the field is cleared
        // nothing here can reach it to stop it.
        OrientationTracker tracker = (OrientationTracker) get(OrientationTracker.class, "instance");
        if (tracker != null) {
            tracker.stop();
        }
        set(OrientationTracker.class, null, "instance", null);
        set(AppEnvironment.class, null, "instance", null);
        set(RequestParamBuilder.class, null, "instance", null);
        set(LocationService.class, null, "currentLocation", null);
        set(LocationService.class, null, "fixedLocation", null);
        set(LocationService.class, null, "fixed", false);
        for (String name : new String[] {"countryOverride", "countryCode", "networkCountry", "language", "lastAddress"}) {
            set(CountryLocator.class, null, name, null);
        }
        for (String name : new String[] {"session", "sessionId", "closeAction", "closeReceiver", "alarmManager"}) {
            set(AnalyticsHelper.class, null, name, null);
        }
        // PlayerConfig's instance is kept, not nulled, so getInstance must run first to give an
        // object whose flag and credentials can be reset.
        PlayerConfig config = PlayerConfig.getInstance();
        set(PlayerConfig.class, config, "initialized", false);
        config.setOauthKey(null);
        config.setOauthSecret(null);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A renamed or missing field makes getDeclaredField throw NoSuchFieldException, which reset
     * passes on, so setUp fails instead of leaving stale state.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
