// Stand-in for the host's macro icon manager.
package com.atlassian.confluence.macro.browser;

public interface MacroIconManager {
}
