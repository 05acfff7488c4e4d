// Stand-in for the licence portal's client (jp.chef_station): a portal answer.
package jp.chef_station.chef_station.server.bean.responce;

public abstract class AbstractResponseBean {
    private final int mServerStatus;
    private final int mStatus;
    private final String mError;

    protected AbstractResponseBean(int serverStatus, int status, String error) {
        mServerStatus = serverStatus;
        mStatus = status;
        mError = error;
    }

    /** @return the HTTP status */
    public int getServerStatus() {
        return mServerStatus;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getError() {
        return mError;
    }
}
