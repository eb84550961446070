// Stand-in for the host's global settings.
package com.atlassian.confluence.setup.settings;

public interface Settings {
    String getBaseUrl();
}
