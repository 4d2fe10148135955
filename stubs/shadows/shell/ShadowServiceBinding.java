// Stand-in for the system's side of bindService/unbindService (the activity manager), which
// Robolectric answers with a null binder: while a host plays the box (the start, StartHost), the
// binds and unbinds of its application go to that host; otherwise, and for an intent a test set an
// answer for (setComponentNameAndServiceForBindServiceForIntent), Robolectric's answers stay.
package shadows.shell;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class ShadowServiceBinding extends ShadowInstrumentation {

    /** The system side of the binds of the application a host plays. */
    public interface Host {
        /** bindService's answer, or null to leave the bind to Robolectric; a null executor means the main thread. */
        Boolean bind(Intent intent, int flags, Executor executor, ServiceConnection connection);

        /** False when the connection was not bound by the host. */
        boolean unbind(ServiceConnection connection);
    }

    private static Application application;
    private static Host host;

    /** From now on the binds of this application go to the host. */
    public static synchronized void setHost(Application app, Host h) {
        application = app;
        host = h;
    }

    private static synchronized Host host() {
        return application == RuntimeEnvironment.getApplication() ? host : null;
    }

    private Boolean toHost(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        Host h = host();
        if (h == null || getServiceConnectionDataWrapper(intent) != defaultServiceConnectionData)
            return null;
        return h.bind(intent, flags, executor, connection);
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Boolean bound = toHost(intent, flags, null, connection);
        return bound != null ? bound : super.bindService(intent, connection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        Boolean bound = toHost(intent, flags, executor, connection);
        return bound != null ? bound : super.bindService(intent, flags, executor, connection);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        Host h = host();
        if (h == null || !h.unbind(connection))
            super.unbindService(connection);
    }
}
