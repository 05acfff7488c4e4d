// Stand-in for the licence portal's client (jp.chef_station): CN-1403 (product model info, the
// billing log); always refused.
package jp.chef_station.chef_station.server;

import jp.chef_station.chef_station.server.bean.request.LicenseDetailRequestBean;
import jp.chef_station.chef_station.server.bean.responce.LicenseDetailResponseBean;

public class LicenseDetailServerRequestTask
        extends AbstractPortalServerRequestTask<LicenseDetailRequestBean, LicenseDetailResponseBean> {

    @Override
    protected LicenseDetailResponseBean refusal() {
        return new LicenseDetailResponseBean(200, STATUS_AUTHENTICATION_ERROR, "authentication error");
    }
}
