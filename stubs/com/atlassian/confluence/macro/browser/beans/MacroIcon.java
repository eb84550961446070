// Stand-in for a macro's icon.
package com.atlassian.confluence.macro.browser.beans;

public interface MacroIcon {
    String getLocation();

    boolean isRelative();
}
