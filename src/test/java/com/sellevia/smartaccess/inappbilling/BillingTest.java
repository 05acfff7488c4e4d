package com.sellevia.smartaccess.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.lib.mcm.PurchaseNoticePollingUtil;
import com.dalvavan.microserver.MicroServer;
import com.sellevia.android.appmgr.AppLauncher;
import com.sellevia.android.appmgr.HttpClient;
import com.sellevia.android.appmgr.ServerTest;
import com.sellevia.android.appmgr.auth.LicenseAuth;
import com.sellevia.android.appmgr.auth.WebAppAuth;
import com.sellevia.smartaccess.inappbilling.activity.GooglePlayActivity;
import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.util.IabHelper;
import com.sellevia.smartaccess.inappbilling.util.IabRestoreHelper;
import com.sellevia.smartaccess.inappbilling.util.Purchase;
import com.sellevia.smartaccess.inappbilling.util.ReceiptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends ServerTest {

	static final String PURCHASE = "?type=1&authtoken=tok&pid=P1&item_id=I1&product_id=app1_item1";

	static final String OWNED = "{\"productId\":\"app1_item1\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

	private final Application app = RuntimeEnvironment.getApplication();

	/** InAppBillingManager keeps the context it was first made with; each test has a new application. */
	@Before
	public void newBillingManager() throws Exception {
		Field instance = InAppBillingManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// the launcher's own screens (the terms) stay unopened; the head unit's requests come meanwhile
		while (AppLauncher.nextStartedActivity() != null) {
			// dropped
		}
	}

	@After
	public void clearPlayAndPortal() {
		PurchaseNoticePollingUtil.stopPolling(app);
		IabHelper.setPurchases();
		System.clearProperty(WebAppAuth.URL_SETTING);
		System.clearProperty(LicenseAuth.URL_SETTING);
	}

	/** Runs the main looper and starts the activities the app opens until the answer is there. */
	private static String answer(FutureTask<String> request) throws Exception {
		while (!request.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			AppLauncher.startActivities();
			Thread.sleep(5);
		}
		return request.get();
	}

	/**
	 * The portal's lists, served from /kvs: the setting points there. App "app1" has two items,
	 * and item I2's licence is valid until 2030-01-31.
	 */
	private void portalLists() throws Exception {
		HttpClient.post(base + "/kvs/webapplist", "<APP_LIST>"
				+ "<APP_INFO><APP_ID>app2</APP_ID><ITEM_INFO><ITEM_NAME>app1_item1</ITEM_NAME><ITEM_ID>X1</ITEM_ID>"
				+ "<ITEM_TITLE><ja>Other</ja></ITEM_TITLE></ITEM_INFO></APP_INFO>"
				+ "<APP_INFO><APP_ID>app1</APP_ID>"
				+ "<ITEM_INFO><ITEM_NAME>app1_other</ITEM_NAME><ITEM_ID>I1</ITEM_ID><ITEM_TITLE><ja>Other</ja></ITEM_TITLE></ITEM_INFO>"
				+ "<ITEM_INFO><ITEM_NAME>app1_item</ITEM_NAME><ITEM_ID>I2</ITEM_ID><ITEM_TITLE><ja>Item</ja></ITEM_TITLE></ITEM_INFO>"
				+ "</APP_INFO></APP_LIST>");
		HttpClient.post(base + "/kvs/licence", "<LICENCE_LIST>"
				+ "<LICENCE><APP_ID>app1</APP_ID><ITEM_ID>I2</ITEM_ID><LICENCE_STATUS>valid</LICENCE_STATUS>"
				+ "<LICENCE_END_DATE>2030-01-31T00:00:00</LICENCE_END_DATE></LICENCE>"
				+ "<LICENCE><APP_ID>app1</APP_ID><ITEM_ID>I1</ITEM_ID><LICENCE_STATUS>valid</LICENCE_STATUS>"
				+ "<LICENCE_END_DATE>2031-01-31T00:00:00</LICENCE_END_DATE></LICENCE>"
				+ "</LICENCE_LIST>");
		System.setProperty(WebAppAuth.URL_SETTING, base + "/kvs/webapplist");
		System.setProperty(LicenseAuth.URL_SETTING, base + "/kvs/licence");
	}

	@Test
	public void purchaseOpensGooglePlayWhichEndsUnpaidAndASecondRequestMeanwhileIsBusy() throws Exception {
		FutureTask<String> first = HttpClient.getLater(base + "/consumptionbilling" + PURCHASE);
		while (shadowOf(app).peekNextStartedActivity() == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Intent started = shadowOf(app).peekNextStartedActivity();
		assertEquals(GooglePlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("app1_item1", started.getStringExtra("product_id"));

		assertEquals("2" + Const.RESULT_ERROR, HttpClient.get(base + "/consumptionbilling" + PURCHASE).text());

		assertEquals("2" + Const.RESULT_USER_CANCELED, answer(first));
		assertNull(ReceiptUtil.readReceipt(app).getPurchaseState());
	}

	/** The host destroys Google Play's finished screen, as the system does; the polling starts there. */
	@Test
	public void finishedGooglePlayStartsPurchaseNoticePolling() throws Exception {
		assertEquals("2" + Const.RESULT_USER_CANCELED, answer(HttpClient.getLater(base + "/consumptionbilling" + PURCHASE)));
		AppLauncher.startActivities();
		Field timer = PurchaseNoticePollingUtil.class.getDeclaredField("sTimer");
		timer.setAccessible(true);
		assertNotNull(timer.get(null));
	}

	/** A refused request leaves no purchase running: the next one opens Google Play. */
	@Test
	public void purchaseWithoutItemIdAnswersParamError() throws Exception {
		assertEquals("2" + Const.RESULT_API_PARAM_ERROR,
				answer(HttpClient.getLater(base + "/consumptionbilling?type=1&authtoken=tok&pid=P1&product_id=app1_item1")));
		assertNull(shadowOf(app).peekNextStartedActivity());

		assertEquals("2" + Const.RESULT_USER_CANCELED, answer(HttpClient.getLater(base + "/consumptionbilling" + PURCHASE)));
	}

	/**
	 * The program: selectProgram before currentProgram; the item: the app whose id and item whose
	 * name the product id holds; the start date: the end of that item's valid licence.
	 */
	@Test
	public void receiptIsRebuiltFromKvsAndThePortalsLists() throws Exception {
		HttpClient.post(base + "/kvs/selectProgram", "[\"P2\"]");
		HttpClient.post(base + "/kvs/currentProgram", "P1");
		portalLists();
		final Purchase owned = new Purchase("inapp", OWNED, "sig", GooglePlayActivity.DEVELOPER_PAYLOAD);
		IabHelper.setPurchases(owned);
		new IabHelper(app, null).queryInventoryAsync(null, (result, inv) -> { });
		shadowOf(Looper.getMainLooper()).idle();

		final int port = MicroServer.getInstance().getWiFiHttpPort();
		ReceiptBean receipt = AppLauncher.offMain(() -> new IabRestoreHelper(port).createReceipt(app, owned, null));
		assertEquals("1", receipt.getType());
		assertEquals("P2", receipt.getPid());
		assertEquals("UNKNOWN", receipt.getAuthtoken());
		assertEquals("I2", receipt.getItemId());
		assertEquals("app1_item1", receipt.getProductId());
		assertEquals(OWNED, receipt.getReceipt());
		assertEquals("USD", receipt.getCurrency());
		assertEquals("1.00", receipt.getPrice());
		assertEquals("2030-01-31T00:00:00", receipt.getStartDate());
		assertEquals("1", receipt.getPurchaseState());
	}

	@Test
	public void paidConsumptionAnswersThePortalsRefusal() throws Exception {
		assertEquals("3" + Const.RESULT_CN1121_AUTHENTICATION_ERROR, answer(HttpClient.getLater(base
				+ "/paidconsumptionbilling" + PURCHASE + "&receipt=r&item_name=Item&currency=USD&price=1")));
		assertNull(ReceiptUtil.readReceipt(app).getReceipt());
	}

	/**
	 * An owned purchase is restored into a receipt (pid from /kvs, item and licence from the portal)
	 * and noticed to the portal, which refuses it; without the portal's lists nothing is restored.
	 */
	@Test
	public void ownedPurchaseIsRestoredAndNoticed() throws Exception {
		IabHelper.setPurchases(new Purchase("inapp", OWNED, "sig", GooglePlayActivity.DEVELOPER_PAYLOAD));
		HttpClient.post(base + "/kvs/currentProgram", "P1");

		assertEquals("2" + Const.RECEIPT_RESTORE_ABLE_ERROR, answer(HttpClient.getLater(base + "/consumptionbilling" + PURCHASE)));
		assertNull(ReceiptUtil.readReceipt(app).getPurchaseState());

		portalLists();
		// Refused three times, the purchase is consumed without a licence.
		assertEquals("2" + Const.LICENSE_ISSUE_ERROR, answer(HttpClient.getLater(base + "/consumptionbilling" + PURCHASE)));
		assertNull(ReceiptUtil.readReceipt(app).getPurchaseState());
		assertEquals("2" + Const.RESULT_USER_CANCELED, answer(HttpClient.getLater(base + "/consumptionbilling" + PURCHASE)));
	}
}
