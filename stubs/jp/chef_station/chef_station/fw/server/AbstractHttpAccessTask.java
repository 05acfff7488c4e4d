// Stand-in for the licence portal's client (jp.chef_station): base of its request tasks. The portal
// is not in the repository; see AbstractPortalServerRequestTask for how the stand-in answers.
package jp.chef_station.chef_station.fw.server;

public abstract class AbstractHttpAccessTask<P, R> {

    public interface ServerRequestTaskCallback<R> {
        void onPreExecute();

        void onPostExecute(R result);
    }

    protected ServerRequestTaskCallback<R> mCallback;
    protected int mTimeout;

    public void setCallback(ServerRequestTaskCallback<R> callback) {
        mCallback = callback;
    }

    public void setTimeout(int millisecond) {
        mTimeout = millisecond;
    }
}
