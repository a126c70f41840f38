/*
 * Converts a speed and a power reading into a resistance value for a roller trainer by choosing
 * one of seventeen lookup tables, one for each 5 km/h speed band. compute converts the speed from
 * m/s to km/h, rounds the power, and passes the chosen table and the power to findResistance from
 * the parent class. The result is kept in lastResistanceValue and returned. The class also exposes
 * the roller circumference derived from a fixed 40 cm diameter.
 */
package ch.bribedex.sphcycling.ant.util;

import ch.bribedex.sphcycling.Log;

public class EliteRealAxiomUtilsImpl extends EliteRealUtils {

    private static final String TAG = "SPH." + EliteRealAxiomUtilsImpl.class.getSimpleName();
    /**
     * Each table holds {first, second} pairs with the second value rising in steps of 20 and then
     * 175 in the longest tables; the first value rises down each table and between tables as speed
     * rises, and higher-speed tables have fewer rows.
     */
    private final int[][] MAPPING_TABLE_05_KMH = {{15, 0}, {16, 20}, {17, 40}, {19, 60}, {23, 80}, {26, 100}, {32, 120}, {37, 140}, {43, 160}, {47, 175}};
    private final int[][] MAPPING_TABLE_10_KMH = {{42, 0}, {42, 20}, {47, 40}, {59, 60}, {75, 80}, {100, 100}, {113, 120}, {135, 140}, {158, 160}, {174, 175}};
    private final int[][] MAPPING_TABLE_15_KMH = {{68, 0}, {72, 20}, {89, 40}, {109, 60}, {143, 80}, {184, 100}, {220, 120}, {259, 140}, {297, 160}, {325, 175}};
    private final int[][] MAPPING_TABLE_20_KMH = {{96, 0}, {104, 20}, {129, 40}, {168, 60}, {221, 80}, {286, 100}, {339, 120}, {391, 140}, {444, 160}, {481, 175}};
    private final int[][] MAPPING_TABLE_25_KMH = {{126, 0}, {141, 20}, {177, 40}, {234, 60}, {309, 80}, {395, 100}, {471, 120}, {541, 140}, {605, 160}, {652, 175}};
    private final int[][] MAPPING_TABLE_30_KMH = {{161, 0}, {180, 20}, {229, 40}, {304, 60}, {406, 80}, {519, 100}, {616, 120}, {706, 140}, {780, 160}, {836, 175}};
    private final int[][] MAPPING_TABLE_35_KMH = {{196, 0}, {219, 20}, {284, 40}, {379, 60}, {508, 80}, {655, 100}, {780, 120}, {890, 140}, {972, 160}, {1034, 175}};
    private final int[][] MAPPING_TABLE_40_KMH = {{234, 0}, {264, 20}, {341, 40}, {464, 60}, {626, 80}, {802, 100}, {957, 120}, {1085, 140}, {1190, 160}, {1260, 175}};
    private final int[][] MAPPING_TABLE_45_KMH = {{274, 0}, {315, 20}, {401, 40}, {555, 60}, {752, 80}, {963, 100}, {1145, 120}, {1295, 140}};
    private final int[][] MAPPING_TABLE_50_KMH = {{316, 0}, {364, 20}, {470, 40}, {653, 60}, {888, 80}, {1125, 100}, {1340, 120}};
    private final int[][] MAPPING_TABLE_55_KMH = {{360, 0}, {418, 20}, {540, 40}, {757, 60}, {1033, 80}, {1305, 100}};
    private final int[][] MAPPING_TABLE_60_KMH = {{407, 0}, {475, 20}, {613, 40}, {869, 60}, {1185, 80}};
    private final int[][] MAPPING_TABLE_65_KMH = {{455, 0}, {537, 20}, {691, 40}, {985, 60}, {1339, 80}};
    private final int[][] MAPPING_TABLE_70_KMH = {{505, 0}, {598, 20}, {772, 40}, {1095, 60}, {1493, 80}};
    private final int[][] MAPPING_TABLE_75_KMH = {{556, 0}, {665, 20}, {858, 40}, {1205, 60}};
    private final int[][] MAPPING_TABLE_80_KMH = {{612, 0}, {735, 20}, {948, 40}, {1320, 60}};
    private final int[][] MAPPING_TABLE_85_KMH = {{668, 0}, {808, 20}, {1045, 40}, {1433, 60}};
    /**
     * Kept between calls, so a speed that matches no band returns the previous result unchanged.
     */
    private int lastResistanceValue = 0;        // Ultimo valore di resistenza calcolato
    private final int ROLLERS_DIAMETER = 40;        // [cm]; Roller diameter
    /**
     * This is about 125.66 cm, computed once from the 40 cm diameter.
     */
    private final float ROLLERS_CIRCUMFERENCE = (float) (Math.PI * ROLLERS_DIAMETER);        // [cm]; Roller's circumference


    /**
     * If speed_kmh is negative, no branch below matches, no table is searched, and the value from
     * the last call, or 0 on the first call, is returned.
     */
    public int compute(float speed_ms, float power) {
        // Determino la velocità a cui si sta muovendo la bici [km/h]
        int speed_kmh = (int) Math.round(speed_ms * 3.6);
        // Speed is converted with a factor of 3.6 and rounded half up, and power is rounded the
        // same way; for example 5.0 m/s gives 18 km/h.
        int power_rounded = Math.round(power);

        // Each band is open at the bottom and closed at the top and centred on its table's speed;
        // 18 km/h falls in ]17, 22] and uses the 20 km/h table, and anything above 82 km/h uses
        // the 85 km/h table.
        if ((speed_kmh >= 0) && (speed_kmh <= 7)) { // [0, 7] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_05_KMH, power_rounded);
        } else if ((speed_kmh > 7) && (speed_kmh <= 12)) { // ]7, 12] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_10_KMH, power_rounded);
        } else if ((speed_kmh > 12) && (speed_kmh <= 17)) { // ]12, 17] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_15_KMH, power_rounded);
        } else if ((speed_kmh > 17) && (speed_kmh <= 22)) { // ]17, 22] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_20_KMH, power_rounded);
        } else if ((speed_kmh > 22) && (speed_kmh <= 27)) { // ]22, 27] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_25_KMH, power_rounded);
        } else if ((speed_kmh > 27) && (speed_kmh <= 32)) { // ]27, 32] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_30_KMH, power_rounded);
        } else if ((speed_kmh > 32) && (speed_kmh <= 37)) { // ]32, 37] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_35_KMH, power_rounded);
        } else if ((speed_kmh > 37) && (speed_kmh <= 42)) { // ]37, 42] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_40_KMH, power_rounded);
        } else if ((speed_kmh > 42) && (speed_kmh <= 47)) { // ]42, 47] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_45_KMH, power_rounded);
        } else if ((speed_kmh > 47) && (speed_kmh <= 52)) { // ]47, 52] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_50_KMH, power_rounded);
        } else if ((speed_kmh > 52) && (speed_kmh <= 57)) { // ]52, 57] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_55_KMH, power_rounded);
        } else if ((speed_kmh > 57) && (speed_kmh <= 62)) { // ]57, 62] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_60_KMH, power_rounded);
        } else if ((speed_kmh > 62) && (speed_kmh <= 67)) { // ]62, 67] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_65_KMH, power_rounded);
        } else if ((speed_kmh > 67) && (speed_kmh <= 72)) { // ]67, 72] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_70_KMH, power_rounded);
        } else if ((speed_kmh > 72) && (speed_kmh <= 77)) { // ]72, 77] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_75_KMH, power_rounded);
        } else if ((speed_kmh > 77) && (speed_kmh <= 82)) { // ]77, 82] [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_80_KMH, power_rounded);
        } else if (speed_kmh > 82) { // ]82, _ [ [km/h]
            this.lastResistanceValue = findResistance(MAPPING_TABLE_85_KMH, power_rounded);
        }

        // Every computation is logged at error level with the resistance, speed and power.
        Log.e(TAG, "Calcolata resistenza: " + this.lastResistanceValue + " @ speed_kmh: " + speed_kmh + " & power: " + power_rounded);
        return this.lastResistanceValue;
    }

    /**
     * Returns the fixed roller circumference in centimetres.
     */
    public float getRollersCircum() {
        return ROLLERS_CIRCUMFERENCE;
    }
}
