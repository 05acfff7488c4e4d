// Stand-in for the licence portal's client (jp.chef_station): CN-1121 (purchase notice, licence
// issue); always refused.
package jp.chef_station.chef_station.server;

import jp.chef_station.chef_station.server.bean.request.PurchaseNoticeRequestBean;
import jp.chef_station.chef_station.server.bean.responce.PurchaseNoticeResponseBean;

public class PurchaseNoticeServerRequestTask
        extends AbstractPortalServerRequestTask<PurchaseNoticeRequestBean, PurchaseNoticeResponseBean> {

    @Override
    protected PurchaseNoticeResponseBean refusal() {
        return new PurchaseNoticeResponseBean(200, STATUS_AUTHENTICATION_ERROR, "authentication error");
    }
}
