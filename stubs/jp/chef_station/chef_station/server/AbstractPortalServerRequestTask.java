// Stand-in for the licence portal's client (jp.chef_station): sends nothing; the portal always
// refuses (HTTP 200 with status 28, authentication error), and the callbacks always come, on the
// calling thread.
package jp.chef_station.chef_station.server;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask;
import jp.chef_station.chef_station.server.bean.request.LicenseDetailRequestBean;
import jp.chef_station.chef_station.server.bean.responce.AbstractResponseBean;

public abstract class AbstractPortalServerRequestTask<P, R extends AbstractResponseBean>
        extends AbstractHttpAccessTask<P, R> {

    /** The portal's status for an authentication error. */
    public static final int STATUS_AUTHENTICATION_ERROR = 28;

    public void postLicenseDetailRequestAsync(P[] params) {
        answer();
    }

    public void postLicenseDetailRequestForAfterPurchase(LicenseDetailRequestBean[] params) {
        answer();
    }

    protected abstract R refusal();

    private void answer() {
        if (mCallback != null) {
            mCallback.onPreExecute();
            mCallback.onPostExecute(refusal());
        }
    }
}
