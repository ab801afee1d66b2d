/*
 * Turns the info field of an AX.25 unnumbered-information frame into a one-line text summary by
 * choosing an APRS packet decoder. A single list of decoder instances is built on first use and
 * kept in a static field. findParser asks each decoder in turn whether it matches, then resets and
 * runs the first one that does. Because the instances are reused, the packet returned by one call
 * is reset and refilled by a later call that picks the same decoder. appendSummary wraps this with
 * the source address, the decoder's description, a symbol label taken from the destination SSID,
 * and the destination path.
 */
package app.aprs;

import com.prisavia.woad.R;
import android.content.Context;

import ax25.Ax25Address2;
import ax25.Ax25Frame;
import ax25.ControlType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses APRS packets using the known APRS packet formats.
 */
public abstract class AprsPacketParser {

    // Two to six letters or digits
    private static final Pattern callsignPattern = Pattern.compile("^[A-Za-z0-9]{2,6}$");

    // Reserved words
    private static final List reservedWords = Arrays.asList(
            "AIR","ALL","AP","BEACON","CQ","GPS","DF","DGPS","DRILL","DX","ID","JAVA",
            "MAIL","MICE","QST","QTH","RTCM","SKY","SPACE","SPC","SYM","TEL",
            "TEST","TLM","WX","ZIP");

    /**
     * Created by getParsers on its first call and reused for every later lookup.
     */
    private static ArrayList parsers = null;

    // Parsers are tried in this order; the first one that matches is used.
    private static ArrayList getParsers() {
        if (parsers==null) {
            parsers = new ArrayList(14);
            parsers.add(new MicEPacket());
            parsers.add(new WeatherPacketBangs());
            parsers.add(new WeatherPacketUltw());
            parsers.add(new StatusWithPhg());
            parsers.add(new NmeaPacket());
            parsers.add(new PositionReport());
            parsers.add(new ThirdPartyPacket());
            parsers.add(new ObjectItemPacket());
            parsers.add(new WeatherTimestamp());
            parsers.add(new BulletinPacket());
            parsers.add(new MessagePacket());
            parsers.add(new NwsPacket()); // NWS Weather Alerts!
            parsers.add(new StatusReport());
            parsers.add(new TelemetryReport());
            parsers.add(new RawPacket());
        }
        return parsers;
    }

    private static androidx.collection.ArrayMap<Byte, String> symbolNames = null;
    /**
     * Maps SSIDs 0 to 15 to label strings. The map is built once with the Context of the first
     * call and cached, so later calls get those same strings even if they pass another Context.
     */
    private static androidx.collection.ArrayMap<Byte, String> getSymbolNames(Context c) {
        if (symbolNames==null) {
            symbolNames = new androidx.collection.ArrayMap<>();
            symbolNames.put((byte)0,c.getString(R.string.nj_0_car_label));
            symbolNames.put((byte)1, c.getString(R.string.ob_1_bike_label));
            symbolNames.put((byte)2, c.getString(R.string.p_2_sm_truck_label));
            symbolNames.put((byte)3, c.getString(R.string.p_3_veh_label));
            symbolNames.put((byte)4, c.getString(R.string.p_4_rb_van_label));
            symbolNames.put((byte)5, c.getString(R.string.p5_76_lg_truck_lb_label));
            symbolNames.put((byte)6, c.getString(R.string.p_6_84_bus_label));
            symbolNames.put((byte)7, c.getString(R.string.p_7_ftr_trailer_label));
            symbolNames.put((byte)8, c.getString(R.string.p_8_108_sl_lb_label));
            symbolNames.put((byte)9, c.getString(R.string.p_9_rv_label));
            symbolNames.put((byte)10, c.getString(R.string.p_10_tb_label));
            symbolNames.put((byte)11, c.getString(R.string.p11_66_sm_ab_label));
            symbolNames.put((byte)12, c.getString(R.string.p_12_bpb_label));
            symbolNames.put((byte)13, c.getString(R.string.p_13_spb_label));
            symbolNames.put((byte)14, c.getString(R.string.p_14_126_bl_lb_label));
            symbolNames.put((byte)15, c.getString(R.string.p_15_hsp_label));
        }
        return symbolNames;
    }

    public static boolean appendSummary(Ax25Frame p_Ax25Frame, StringBuilder p_Sb, Context p_Context) {
        // Only UI frames with a non-empty info field are described. Every false return leaves the
        // builder untouched.
        if ((p_Ax25Frame.getControl().getType()== ControlType.U_UnnumberedInformation) && (p_Ax25Frame.getInfoLength() > 0)) {
            AprsPacket packet = findPacketParser(p_Ax25Frame);
            if (packet != null) {
                // The output has the form SOURCE: description [symbol label][DEST plus via path].
                p_Ax25Frame.getSource().appendTo(p_Sb, true, false);
                p_Sb.append(": ");
                packet.appendDescription(p_Sb, p_Context);
                // The symbol label is looked up from the destination address's SSID, not from the
                // packet contents.
                p_Sb.append(" [").append(getSymbolNames(p_Context).get(p_Ax25Frame.getDestination().getSsid())).append(
                        "]");
                p_Sb.append("[");
                p_Ax25Frame.getDestination().appendTo(p_Sb, true, false);
                p_Ax25Frame.appendVia(p_Sb, false, p_Context);
                p_Sb.append("]");
                return true;
            } else return false;
        } else return false;
    }

    private static AprsPacket findPacketParser(Ax25Frame f) {
        return findParser(f.getDestination(), f.getInfo());
    }

    static AprsPacket findParser(Ax25Address2 destination, byte[] info) {
        AprsPacket parser = null;
        // Null or empty info yields null without asking any parser.
        if ((info != null) && (info.length > 0)) {
            ArrayList parsers = getParsers();
            int n = parsers.size();
            for (int i = 0; (i < n); ++i) {
                AprsPacket candidate = (AprsPacket) parsers.get(i);
                if (candidate.matches(info)) {
                    parser = candidate;
                    break;
                }
            }
            if (parser != null) {
                // reset runs before every parse because the same instance serves every packet it
                // matches.
                parser.reset();
                // If the matched parser fails, null is returned at once, and later parsers in the
                // list are not tried.
                if (!parser.parse(destination, info))
                    return null;
            }
        }
        return parser;
    }
}
