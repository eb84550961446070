// Stand-in for a plug-in's licence.
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

public interface PluginLicense {
    Option<LicenseError> getError();
}
