// Stand-in for the host's licence manager.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
