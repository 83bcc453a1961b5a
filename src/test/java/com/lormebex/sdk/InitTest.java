/*
 * Checks GumpSDK.init against BackendServer. With the registered key, init reports code 0, sets
 * GumpSDK.wechatId and vkId, starts PushService and gives version 4.3.4. A wrong key reports code
 * 130.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import vendor.backend.BackendServer;

public class InitTest extends SdkTestBase {

    @Test
    public void knownKeysInitialiseTheSdk() {
        init(BackendServer.APP_ID, BackendServer.APP_KEY);

        assertEquals("[init 0]", events.toString());
        assertEquals("wx10001standin", GumpSDK.wechatId);
        assertEquals(5510001, GumpSDK.vkId);
        // getNextStartedService returns the first service the game activity started, so
        // PushService has to be the first one that init starts.
        assertEquals(PushService.class.getName(),
                shadowOf(game).getNextStartedService().getComponent().getClassName());
        assertEquals("4.3.4", GumpSDK.getVersion());
    }

    @Test
    public void unknownKeysFailWith130() {
        init(BackendServer.APP_ID, "wrong-key");

        assertEquals("[init 130]", events.toString());
    }
}
