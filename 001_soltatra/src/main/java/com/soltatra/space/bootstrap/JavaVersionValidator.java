package com.soltatra.space.bootstrap;

/**
 * This class provides the ability to validate the version of the Java virtual machine currently in use.
 */
public class JavaVersionValidator {
    /** The minimum supported Java version. **/
    final static String MINIMUM_JVM_VERSION = "1.8.0_20";

    /** The ability to perform a version check based upon the actual JVM version. **/
    public void test() {
        test(System.getProperty("java.version"));
    }

    /**
     * This is our actual method to perform the check. It is package visible so that the validation be unit tested.
     * 
     * @param jvmVersion The Java virtual machine version currently in use.
     */
    void test(String jvmVersion) {
        JavaVersion minimumJavaVersion = new JavaVersion(MINIMUM_JVM_VERSION);
        JavaVersion currentJavaVersion = new JavaVersion(jvmVersion);

        if (minimumJavaVersion.isNewerThan(currentJavaVersion)) {
            throw new JavaVersionUnsupportedException(currentJavaVersion, minimumJavaVersion);
        }
    }

    /**
     * This class encapsulates our JVM version (ie. '1.8.0_20_b02').  It includes a compareTo() method for comparing two JVM's.
     * This particular implementation only considers the first four portions of the version string (ie. '1.8.0_20').  Notice that
     * the string we code to compare to (ie. '1.8.0_20') has the same format.
     */
    static class JavaVersion implements Comparable {

        final int major;
        final int minor;
        final int maintenance;
        final int update;

        public JavaVersion(String jvmVersion) {
            // Drops anything after the first hyphen, so "1.8.0_20-ea" becomes "1.8.0_20".
            String jvmVersionMinusNonGaLabels = jvmVersion.split("-")[0];
            // "1.8.0_20" splits into [1, 8, 0, 20]; a missing minor or maintenance part is 0, so
            // "17" reads as 17.0.0, and a non-numeric part throws NumberFormatException.
            String[] jvmVersionSplitOnDotsAndUnderscores = jvmVersionMinusNonGaLabels.split("\\.|_");
            major = Integer.valueOf(jvmVersionSplitOnDotsAndUnderscores[0]);
            minor = jvmVersionSplitOnDotsAndUnderscores.length >= 2 ? Integer.valueOf(jvmVersionSplitOnDotsAndUnderscores[1]) : 0;
            maintenance = jvmVersionSplitOnDotsAndUnderscores.length >= 3 ? Integer.valueOf(jvmVersionSplitOnDotsAndUnderscores[2]) : 0;
            // With no update part, the update is 0, so "1.8.0" is older than the 1.8.0_20 minimum.
            update = jvmVersionSplitOnDotsAndUnderscores.length >= 4 ? Integer.valueOf(jvmVersionSplitOnDotsAndUnderscores[3]) : 0;
        }

        public String toString() {
            String displayVersion = String.format("%d.%d.%d", major, minor, maintenance);
            // An update of 0 is left out of the display, so "1.8.0_0" prints as "1.8.0".
            if (update > 0) {
                return displayVersion.concat(String.format("_%d", update));
            }
            return displayVersion;
        }

        /**
         * Compares field by field from major to update, so 1.8.0_20 is newer than 1.8.0_5 even
         * though "20" sorts before "5" as text.
         */
        public int compareTo(Object o) {
            JavaVersion other = (JavaVersion) o;

            if (major < other.major) {
                return -1;
            }
            else if (major > other.major) {
                return 1;
            }

            if (minor < other.minor) {
                return -1;
            }
            else if (minor > other.minor) {
                return 1;
            }

            if (maintenance < other.maintenance) {
                return -1;
            }
            else if (maintenance > other.maintenance) {
                return 1;
            }

            if (update < other.update) {
                return -1;
            }
            else if (update > other.update) {
                return 1;
            }
            return 0;
        }

        public boolean isNewerThan(JavaVersion other) {
            return this.compareTo(other) > 0;
        }
    }

    /**
     * This exception should be thrown if we determine that the Java virtual machine version is unsupported by our application.
     */
    class JavaVersionUnsupportedException extends RuntimeException {
        public JavaVersionUnsupportedException(JavaVersion detected, JavaVersion required) {
            super(String.format(
                    "Error: Tripwire Enterprise Console requires Java of at least version %s. We detected that you are using version %s.  " +
                            "Please configure Tripwire Enterprise to use a supported JVM. Check the Installation and Maintenance Guide for " +
                            "more information.",
                    required, detected));
        }
    }
}
