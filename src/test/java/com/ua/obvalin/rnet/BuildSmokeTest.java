package com.ua.obvalin.rnet;

import static org.junit.Assert.assertEquals;

import com.ua.obvalin.rnetmplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesResolve() {
        assertEquals("RNet", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
