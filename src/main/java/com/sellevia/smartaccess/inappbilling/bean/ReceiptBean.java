package com.sellevia.smartaccess.inappbilling.bean;

/**
 * 購入情報（レシート）. ReceiptUtil keeps one in the preferences file receipt_info.
 */
public class ReceiptBean {
    private String type;
    private String authtoken;
    private String pid;
    private String itemId;
    private String productId;
    private String receipt;
    private String signature;
    private String itemName;
    private String currency;
    private String price;
    private String buyerId;
    private String startDate;
    private String purchaseState;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(String purchaseState) {
        this.purchaseState = purchaseState;
    }

    /**
     * 認証トークンはログに出力しない.
     */
    @Override
    public String toString() {
        return "[type=" + type + ", authtoken=" + (authtoken != null ? "***" : null) + ", pid=" + pid
                + ", item_id=" + itemId + ", product_id=" + productId + ", receipt=" + receipt
                + ", signature=" + signature + ", item_name=" + itemName + ", currency=" + currency
                + ", price=" + price + ", buyer_id=" + buyerId + ", start_date=" + startDate
                + ", purchase_state=" + purchaseState + "]";
    }
}
