// Stand-in for the licence portal's client (jp.chef_station): CN-1121 request parameters.
package jp.chef_station.chef_station.server.bean.request;

public class PurchaseNoticeRequestBean {
    String type;
    String authtoken;
    String pid;
    String itemId;
    String productId;
    String deviceDate;
    String receipt;
    String signature;
    String md5sum;
    String itemName;
    String currency;
    String price;
    String buyerId;
    String startDate;

    public void setType(String type) {
        this.type = type;
    }

    public void setAuthtoken(String authtoken) {
        this.authtoken = authtoken;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setDeviceDate(String deviceDate) {
        this.deviceDate = deviceDate;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
