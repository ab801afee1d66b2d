package app.weather;

import androidx.annotation.NonNull;

import com.prisavia.woad.R;

import java.util.HashMap;

/**
 * Maps the integer symbol codes that ForecastClient writes into records (0 to 82) to drawable
 * resource IDs. As a raw HashMap it needs Integer keys, and a String key such as "5" finds
 * nothing.
 */
public final class SymbolIconMap extends HashMap {

    @NonNull
    @Override
    public SymbolIconMap clone() {
        // Cloning is refused and every call throws. A copy has to be made by constructing a new
        // instance.
        throw new AssertionError();
    }

    /**
     * Keys follow the numbering in ForecastClient's symbolCodes table. A code added there needs an
     * entry here, or getIconId returns null for it.
     */
    public SymbolIconMap() {
        put(0, R.drawable.ic_met_0); // symbol code 0
        put(1, R.drawable.ic_met_1); // symbol code 1
        put(2, R.drawable.ic_met_2); // symbol code 2
        put(3, R.drawable.ic_met_3); // symbol code 3
        put(4, R.drawable.ic_met_4); // symbol code 4
        put(5, R.drawable.ic_met_5); // symbol code 5
        put(6, R.drawable.ic_met_6); // symbol code 6
        put(7, R.drawable.ic_met_7); // symbol code 7
        put(8, R.drawable.ic_met_8); // symbol code 8
        put(9, R.drawable.ic_met_9); // symbol code 9
        put(10, R.drawable.ic_met_10); // symbol code 10
        put(11, R.drawable.ic_met_11); // symbol code 11
        put(12, R.drawable.ic_met_12); // symbol code 12
        put(13, R.drawable.ic_met_13); // symbol code 13
        put(14, R.drawable.ic_met_14); // symbol code 14
        put(15, R.drawable.ic_met_15); // symbol code 15
        put(16, R.drawable.ic_met_16); // symbol code 16
        put(17, R.drawable.ic_met_17); // symbol code 17
        put(18, R.drawable.ic_met_18); // symbol code 18
        put(19, R.drawable.ic_met_19); // symbol code 19
        put(20, R.drawable.ic_met_20); // symbol code 20
        put(21, R.drawable.ic_met_21); // symbol code 21
        put(22, R.drawable.ic_met_22); // symbol code 22
        put(23, R.drawable.ic_met_23); // symbol code 23
        put(24, R.drawable.ic_met_24); // symbol code 24
        put(25, R.drawable.ic_met_25); // symbol code 25
        put(26, R.drawable.ic_met_26); // symbol code 26
        put(27, R.drawable.ic_met_27); // symbol code 27
        put(28, R.drawable.ic_met_28); // symbol code 28
        put(29, R.drawable.ic_met_29); // symbol code 29
        put(30, R.drawable.ic_met_30); // symbol code 30
        put(31, R.drawable.ic_met_31); // symbol code 31
        put(32, R.drawable.ic_met_32); // symbol code 32
        put(33, R.drawable.ic_met_33); // symbol code 33
        put(34, R.drawable.ic_met_34); // symbol code 34
        put(35, R.drawable.ic_met_35); // symbol code 35
        put(36, R.drawable.ic_met_36); // symbol code 36
        put(37, R.drawable.ic_met_37); // symbol code 37
        put(38, R.drawable.ic_met_38); // symbol code 38
        put(39, R.drawable.ic_met_39); // symbol code 39
        put(40, R.drawable.ic_met_40); // symbol code 40
        put(41, R.drawable.ic_met_41); // symbol code 41
        put(42, R.drawable.ic_met_42); // symbol code 42
        put(43, R.drawable.ic_met_43); // symbol code 43
        put(44, R.drawable.ic_met_44); // symbol code 44
        put(45, R.drawable.ic_met_45); // symbol code 45
        put(46, R.drawable.ic_met_46); // symbol code 46
        put(47, R.drawable.ic_met_47); // symbol code 47
        put(48, R.drawable.ic_met_48); // symbol code 48
        put(49, R.drawable.ic_met_49); // symbol code 49
        put(50, R.drawable.ic_met_50); // symbol code 50
        put(51, R.drawable.ic_met_51); // symbol code 51
        put(52, R.drawable.ic_met_52); // symbol code 52
        put(53, R.drawable.ic_met_53); // symbol code 53
        put(54, R.drawable.ic_met_54); // symbol code 54
        put(55, R.drawable.ic_met_55); // symbol code 55
        put(56, R.drawable.ic_met_56); // symbol code 56
        put(57, R.drawable.ic_met_57); // symbol code 57
        put(58, R.drawable.ic_met_58); // symbol code 58
        put(59, R.drawable.ic_met_59); // symbol code 59
        put(60, R.drawable.ic_met_60); // symbol code 60
        put(61, R.drawable.ic_met_61); // symbol code 61
        put(62, R.drawable.ic_met_62); // symbol code 62
        put(63, R.drawable.ic_met_63); // symbol code 63
        put(64, R.drawable.ic_met_64); // symbol code 64
        put(65, R.drawable.ic_met_65); // symbol code 65
        put(66, R.drawable.ic_met_66); // symbol code 66
        put(67, R.drawable.ic_met_67); // symbol code 67
        put(68, R.drawable.ic_met_68); // symbol code 68
        put(69, R.drawable.ic_met_69); // symbol code 69
        put(70, R.drawable.ic_met_70); // symbol code 70
        put(71, R.drawable.ic_met_71); // symbol code 71
        put(72, R.drawable.ic_met_72); // symbol code 72
        put(73, R.drawable.ic_met_73); // symbol code 73
        put(74, R.drawable.ic_met_74); // symbol code 74
        put(75, R.drawable.ic_met_75); // symbol code 75
        put(76, R.drawable.ic_met_76); // symbol code 76
        put(77, R.drawable.ic_met_77); // symbol code 77
        put(78, R.drawable.ic_met_78); // symbol code 78
        put(79, R.drawable.ic_met_79); // symbol code 79
        put(80, R.drawable.ic_met_80); // symbol code 80
        put(81, R.drawable.ic_met_81); // symbol code 81
        put(82, R.drawable.ic_met_82); // symbol code 82
    }

    /**
     * The key is a symbol field from a forecast record, which is empty when the symbol was
     * unknown. An empty or non-numeric key returns the no-symbol icon that WeatherSample and
     * WeatherReport start from. A number with no entry, such
     * as 99, returns null.
     */
    public Integer getIconId(final String key) {
        try {
            return (Integer) get(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            return R.drawable.baseline_not_interested_24;
        }
    }

}
