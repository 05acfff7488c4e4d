// Stand-in for Google Play billing (part of the IabHelper stand-in): a product's store listing.
package com.sellevia.smartaccess.inappbilling.util;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String title, String price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    /** @return the title, "Title (App name)" */
    public String getTitle() {
        return mTitle;
    }

    /** @return the price as the store shows it, e.g. "$1.00" */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mSku + " " + mTitle + " " + mPrice;
    }
}
