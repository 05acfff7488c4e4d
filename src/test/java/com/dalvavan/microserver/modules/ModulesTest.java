package com.dalvavan.microserver.modules;

import static com.sellevia.android.appmgr.HttpClient.get;
import static com.sellevia.android.appmgr.HttpClient.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.microserver.utils.Utils;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest extends ServerTest {

	private static String gunzip(byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.copy(new GZIPInputStream(new ByteArrayInputStream(body)), out);
		return out.toString("UTF-8");
	}

	@Test
	public void localAssetServesDocrootFilesWithTheirType() throws Exception {
		HttpClient r = get(base + "/localasset/kys_clear.html");
		assertEquals(200, r.status);
		assertEquals("text/html", r.header("Content-Type"));
		assertEquals("gzip", r.header("Content-Encoding"));
		assertTrue(gunzip(r.body).contains("function deleteMWSdata(port)"));
		r = get(base + "/localasset/");
		assertEquals("text/html", r.header("Content-Type"));
		assertTrue(gunzip(r.body).contains("<html>"));
		assertEquals(404, get(base + "/localasset/nothing.html").status);
		assertEquals(405, post(base + "/localasset/index.html", "x").status);
	}
}
