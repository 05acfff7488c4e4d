package com.dalvavan.microserver;

import static org.junit.Assert.assertEquals;

import com.sellevia.android.appmgr.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitBearerTest extends ServerTest {

	@Test
	public void headUnitConnectAndDropReachTheListeners() throws Exception {
		assertEquals(Arrays.asList(MicroServerSPPConnectionListener.CONNECTED, MicroServerSPPConnectionListener.DISCONNECTED),
				headUnitConnectsAndDrops());
	}
}
