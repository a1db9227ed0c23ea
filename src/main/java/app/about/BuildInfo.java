package app.about;

import java.util.Date;

/**
 * Date whose year the about dialog shows unless the current year is later.
 */
public final class BuildInfo {
    /**
     * Epoch milliseconds; only its year, in the default time zone, is read.
     */
    public static final Date BUILD_DATE = new Date(1655373739795L);
}
