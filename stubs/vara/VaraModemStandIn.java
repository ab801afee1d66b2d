/*
 * Stand-in for the VARA modem program's TCP interface, written from the app's own client code
 * (app.vara.VaraHfLayer, VaraTcpipLayer, HardwareLayer.handleResponse), not a copy of any modem
 * program. It listens on a command port and a data port (127.0.0.1); each client opens the command
 * port first, then the data port, and the two sockets are paired in that order.
 *
 * Commands end with \r: MYCALL c, PUBLIC ON|OFF, LISTEN ON|OFF and BW<n> are answered OK, an
 * empty or unknown command WRONG. "CONNECT me target [VIA ...]" answers OK and PENDING, and then,
 * if a client with MYCALL target (SSID ignored) is listening and free, sends
 * "CONNECTED <local> <remote>" to both sides and from then on carries the data port's bytes
 * between them; otherwise CANCELPENDING and DISCONNECTED. DISCONNECT ends the link:
 * DISCONNECTED to both sides (or to the caller alone when there is no link).
 *
 * The two-port server itself is modemstandin.TwoPortModemStandIn.
 *
 * Run:  java -cp target/test-classes vara.VaraModemStandIn <command port> <data port>
 */
package vara;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import modemstandin.TwoPortModemStandIn;

public class VaraModemStandIn extends TwoPortModemStandIn<VaraModemStandIn.VaraStation> {
    /** A client, and whether it listens. */
    static final class VaraStation extends TwoPortModemStandIn.Station {
        volatile boolean listening;

        VaraStation(Socket command) {
            super(command);
        }
    }

    public VaraModemStandIn(int commandPort, int dataPort) throws IOException {
        super(commandPort, dataPort, "vara", "DISCONNECTED");
    }

    public static void main(String[] args) throws Exception {
        VaraModemStandIn modem = new VaraModemStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("VARA stand-in on 127.0.0.1:" + modem.getCommandPort() + "," + modem.getDataPort());
        Thread.currentThread().join();
    }

    @Override
    protected VaraStation newStation(Socket command) {
        return new VaraStation(command);
    }

    @Override
    protected boolean answers(VaraStation station) {
        return station.listening;
    }

    @Override
    protected void handle(VaraStation station, String command) {
        String[] words = command.split(" +");
        String word = words[0].toUpperCase(Locale.US);
        if (word.equals("MYCALL") && words.length > 1) {
            station.myCall = words[1];
            station.reply("OK");
        } else if (word.equals("LISTEN") && words.length > 1) {
            station.listening = words[1].equalsIgnoreCase("ON");
            station.reply("OK");
        } else if (word.equals("PUBLIC") || word.startsWith("BW")) {
            station.reply("OK");
        } else if (word.equals("CONNECT") && words.length > 2) {
            connect(station, words[1], words[2]);
        } else if (word.equals("DISCONNECT")) {
            if (!hangUp(station)) {
                station.reply("DISCONNECTED");
            }
        } else {
            station.reply("WRONG");
        }
    }

    private void connect(VaraStation caller, String me, String target) {
        caller.reply("OK");
        caller.reply("PENDING");
        VaraStation callee = link(caller, target);
        if (callee == null) {
            caller.reply("CANCELPENDING");
            caller.reply("DISCONNECTED");
            return;
        }
        caller.reply("CONNECTED " + me + " " + target);
        callee.reply("CONNECTED " + target + " " + me);
    }
}
