// Stand-in for the licence portal's client (jp.chef_station): CN-1121 answer (status 0 issued,
// 1 already issued, else an error).
package jp.chef_station.chef_station.server.bean.responce;

public class PurchaseNoticeResponseBean extends AbstractResponseBean {
    private final int mStatus;
    private final String mError;

    public PurchaseNoticeResponseBean(int serverStatus, int status, String error) {
        super(serverStatus);
        mStatus = status;
        mError = error;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getError() {
        return mError;
    }

    /** @return the purchase date; none, since no licence is issued */
    public String getPurchaseDate() {
        return null;
    }
}
