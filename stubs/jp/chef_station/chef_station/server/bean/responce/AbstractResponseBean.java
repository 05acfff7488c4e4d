// Stand-in for the licence portal's client (jp.chef_station): a portal answer.
package jp.chef_station.chef_station.server.bean.responce;

public abstract class AbstractResponseBean {
    private final int mServerStatus;

    protected AbstractResponseBean(int serverStatus) {
        mServerStatus = serverStatus;
    }

    /** @return the HTTP status */
    public int getServerStatus() {
        return mServerStatus;
    }
}
