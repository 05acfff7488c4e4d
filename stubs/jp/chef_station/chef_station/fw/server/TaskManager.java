// Stand-in for the licence portal's client (jp.chef_station): creates request tasks.
package jp.chef_station.chef_station.fw.server;

public class TaskManager<T extends AbstractHttpAccessTask> {

    public T createTask(Class<? extends T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops the running tasks; the stand-in's tasks end at once, so none is left to stop.
     */
    public static void stop() {
    }
}
