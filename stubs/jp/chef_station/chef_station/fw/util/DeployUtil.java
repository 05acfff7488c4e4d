// Stand-in for the licence portal's client (jp.chef_station): holds the context of its requests.
package jp.chef_station.chef_station.fw.util;

import android.content.Context;

import java.util.NoSuchElementException;

public class DeployUtil {

    private static Context sContext;

    public static synchronized void init(Context context) {
        sContext = context;
    }

    /**
     * @throws NoSuchElementException before init
     */
    public static synchronized Context getContext() {
        if (sContext == null) {
            throw new NoSuchElementException("DeployUtil is not initialised");
        }
        return sContext;
    }
}
