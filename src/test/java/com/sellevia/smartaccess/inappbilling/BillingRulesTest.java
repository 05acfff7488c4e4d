package com.sellevia.smartaccess.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sellevia.smartaccess.inappbilling.bean.ReceiptBean;
import com.sellevia.smartaccess.inappbilling.util.IabRestoreHelper;
import com.sellevia.smartaccess.inappbilling.util.Purchase;
import com.sellevia.smartaccess.inappbilling.util.ReceiptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Purchase purchase(String sku) throws Exception {
		return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}", "sig", null);
	}

	/** IabHelper codes and Google Play codes (+100), portal statuses, restore errors; unknown is 999. */
	@Test
	public void resultCodesMapToAnswerCodes() throws Exception {
		InAppBillingManager manager = InAppBillingManager.getInstance(app);
		assertEquals("000", manager.convertResultCode(0));
		assertEquals("101", manager.convertResultCode(-1005));
		assertEquals("106", manager.convertResultCode(-1008));
		assertEquals("102", manager.convertResultCode(102));
		assertEquals("228", manager.convertResultCode(28));
		assertEquals("997", manager.convertResultCode(997));
		assertEquals("504", manager.convertResultCode(504));
		assertEquals("999", manager.convertResultCode(7));
	}

	/** The receipt and a pending purchase are stored apart; a missing receipt reads as empty fields. */
	@Test
	public void receiptStoreKeepsReceiptAndPendingPurchaseApart() throws Exception {
		ReceiptBean bean = new ReceiptBean();
		bean.setProductId("app1_item1");
		bean.setPurchaseState("2");
		ReceiptUtil.writeReceipt(app, bean);
		ReceiptUtil.writePurchase(app, purchase("app1_item1"));

		assertEquals("app1_item1", ReceiptUtil.readReceipt(app).getProductId());
		assertEquals("2", ReceiptUtil.readReceipt(app).getPurchaseState());
		ReceiptUtil.deleteReceipt(app);
		assertNull(ReceiptUtil.readReceipt(app).getPurchaseState());
		assertEquals("t-app1_item1", ReceiptUtil.readPurchase(app).getToken());
		ReceiptUtil.deletePurchase(app);
		assertNull(ReceiptUtil.readPurchase(app));
	}

	/** The stored receipt's product is restored if Google Play has it, else the first purchase. */
	@Test
	public void restoreChoosesTheStoredProductElseTheFirst() throws Exception {
		IabRestoreHelper helper = new IabRestoreHelper(0);
		ArrayList<Purchase> owned = new ArrayList<Purchase>(Arrays.asList(purchase("a"), purchase("b")));
		assertNull(helper.getRestoreTargetPurchase(app, new ArrayList<Purchase>()));
		assertSame(owned.get(0), helper.getRestoreTargetPurchase(app, owned));

		ReceiptBean bean = new ReceiptBean();
		bean.setProductId("b");
		ReceiptUtil.writeReceipt(app, bean);
		assertSame(owned.get(1), helper.getRestoreTargetPurchase(app, owned));
	}

	/** Lists that are no XML give no entries. */
	@Test
	public void brokenPortalListsGiveNoEntries() {
		assertTrue(IabRestoreHelper.parseWebAppInfoStream(new ByteArrayInputStream("<APP_INFO><APP_ID>".getBytes())).isEmpty());
		assertTrue(IabRestoreHelper.parseLicenseInfoStream(new ByteArrayInputStream("no xml".getBytes())).isEmpty());
	}
}
