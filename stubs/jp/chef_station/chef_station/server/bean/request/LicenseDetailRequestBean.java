// Stand-in for the licence portal's client (jp.chef_station): CN-1403 request parameters.
package jp.chef_station.chef_station.server.bean.request;

public class LicenseDetailRequestBean {
    String type;
    String userId;
    String pid;
    String itemId;
    String deviceDate;

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setDeviceDate(String deviceDate) {
        this.deviceDate = deviceDate;
    }
}
