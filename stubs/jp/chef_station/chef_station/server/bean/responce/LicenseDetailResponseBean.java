// Stand-in for the licence portal's client (jp.chef_station): CN-1403 answer.
package jp.chef_station.chef_station.server.bean.responce;

public class LicenseDetailResponseBean extends AbstractResponseBean {
    public LicenseDetailResponseBean(int serverStatus, int status, String error) {
        super(serverStatus, status, error);
    }
}
