/*
 * Supplies the XML data format module's version as a single Version constant, parsed from a
 * literal version string with its group and artifact ids.
 */
package browserstack.shaded.jackson.dataformat.xml;

import browserstack.shaded.jackson.core.Version;
import browserstack.shaded.jackson.core.Versioned;
import browserstack.shaded.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    /**
     * Parsed once at class initialization, so every version() call returns the same instance.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
    	"2.14.2", "browserstack.shaded.jackson.dataformat", "jackson-dataformat-xml");
    /*
    /**********************************************************
    /* Versioned
    /**********************************************************
     */

    @Override
	public Version version() {
        return VERSION;
    }
}
