/*
 * Holds the app's custom permission name as a constant for code use.
 */
package am.ena.smartmeter;

public final class Manifest {

    public static final class Permission {
        public static final String C2D_MESSAGE = "am.ena.smartmeter.permission.C2D_MESSAGE";
    }

}
