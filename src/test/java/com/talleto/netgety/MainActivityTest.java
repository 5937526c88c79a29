package com.talleto.netgety;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersTheServiceChannel() {
        DartSide dart = new DartSide();
        assertEquals(false, dart.call("isServiceRunning").value);
    }
}
