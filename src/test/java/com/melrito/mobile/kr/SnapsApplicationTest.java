/*
 * Checks that Robolectric starts the app as SnapsApplication and that its start-up has already set
 * JalvaTo's appId to "snaps" and created a tracker.
 */
package com.melrito.mobile.kr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.jalvato.JalvaTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnapsApplicationTest {
    @Test
    public void startRunsTheSdkInit() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SnapsApplication);
        assertEquals("snaps", JalvaTo.appId);
        assertNotNull(JalvaTo.getTracker());
    }
}
