// Stand-in for the licence portal's client (jp.chef_station): CN-1403 answer.
package jp.chef_station.chef_station.server.bean.responce;

public class LicenseDetailResponseBean extends AbstractResponseBean {
    private final int mStatus;
    private final String mError;

    public LicenseDetailResponseBean(int serverStatus, int status, String error) {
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
}
