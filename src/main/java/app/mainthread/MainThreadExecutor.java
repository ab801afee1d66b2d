/*
 * Runs each command by posting it to a Handler subclass that the constructor builds from the
 * Looper it is given.
 */
package app.mainthread;

import app.modem.AfskModulationAlt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

    private final Handler handler;

    public MainThreadExecutor(Looper looper) {
        handler = new AfskModulationAlt(looper);
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}
