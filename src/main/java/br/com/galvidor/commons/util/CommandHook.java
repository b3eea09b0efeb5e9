/*
 * Queues commands to run when doOnHook() fires. Immediate commands run in order on the calling
 * thread. Delayed ones are posted to a Handler with their delay turned from seconds into
 * milliseconds. Neither list is ever cleared, so every firing reruns every immediate command and
 * reposts every delayed one. cancelFutureHook drops delayed messages still pending. Because it
 * implements Command, one hook can be registered inside another.
 */
package br.com.galvidor.commons.util;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class CommandHook implements Command {

    private static int EXECUTE = 1;

    private final List<Command> commands = new ArrayList<Command>();

    private final List<Pair<Command, Float>> futureCommands = new ArrayList<Pair<Command, Float>>();

    /**
     * The no-argument Handler binds to the looper of the thread that builds this hook, so delayed
     * commands run on that thread.
     */
    private Handler futureHook = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EXECUTE) {
                Command cmd = (Command) msg.obj;
                cmd.execute();
            }
        }
    };

    public void doOnHook(Command cmd) {
        commands.add(cmd);
    }

    public void cancelFutureHook() {
        futureHook.removeMessages(EXECUTE);
    }

    public void doOnHook(Command cmd, float delay) {
        futureCommands.add(new Pair<Command, Float>(cmd, delay));
    }

    public void doOnHook() {
        for (Command cmd : commands) {
            cmd.execute();
        }

        // delays are given in seconds
        for (Pair<Command, Float> cmd : futureCommands) {
            Message msg = new Message();
            msg.what = EXECUTE;
            msg.obj = cmd.first;
            // A 1.5 second delay becomes 1500 ms, and the int cast truncates fractions of a
            // millisecond.
            futureHook.sendMessageDelayed(msg, (int) (cmd.second * 1000));
        }

    }

    @Override
    public void execute() {
        doOnHook();
    }

}
