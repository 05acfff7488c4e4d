// Stand-in for the licence portal's client (jp.chef_station): CN-1121 answer (status 0 issued,
// 1 already issued, else an error).
package jp.chef_station.chef_station.server.bean.responce;

public class PurchaseNoticeResponseBean extends AbstractResponseBean {
    public PurchaseNoticeResponseBean(int serverStatus, int status, String error) {
        super(serverStatus, status, error);
    }

    /** @return the purchase date; none, since no licence is issued */
    public String getPurchaseDate() {
        return null;
    }
}
