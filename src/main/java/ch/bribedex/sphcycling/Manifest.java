/*
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * repeating the literal text.
 */
package ch.bribedex.sphcycling;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "ch.bribedex.sphcycling.permission.MAPS_RECEIVE";
        public static final String READ_TRAINING_DATA = "ch.bribedex.sphcycling.READ_TRAINING_DATA";
        public static final String WRITE_TRAINING_DATA = "ch.bribedex.sphcycling.WRITE_TRAINING_DATA";
    }

}
