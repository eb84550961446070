// Stand-in for what the host knows of a macro.
package com.atlassian.confluence.macro.browser.beans;

public interface MacroMetadata {
    String getMacroName();

    MacroTitle getTitle();

    MacroIcon getIcon();

    boolean isHidden();

    MacroFormDetails getFormDetails();
}
