/*
 * Declares rotation limits per axis. getAllowedRotation takes an axis index X, Y or Z and returns
 * ROT_NONE, ROT_90 or ROT_FREE. The three shared constants each return the same level for every
 * axis.
 */
package melvotra.geometry.objs;

/**
 * Degrees of freedom specifier for a type of object.
 */
public interface IDOG {

    public static final int
        X = 0,
        Y = 1,
        Z = 2;

    public static final int
        ROT_NONE = 0,
        ROT_90 = 1,
        ROT_FREE = 2;

    int getAllowedRotation(int axis);

    public static final IDOG FREE = new IDOG() {
        public int getAllowedRotation(int axis) {
            return IDOG.ROT_FREE;
        }
    };

    public static final IDOG ALIGNED = new IDOG() {
        public int getAllowedRotation(int axis) {
            return IDOG.ROT_90;
        }
    };

    public static final IDOG NONE = new IDOG() {
        public int getAllowedRotation(int axis) {
            return IDOG.ROT_NONE;
        }
    };


}
