// Stand-in for a macro's title: the i18n key of its text.
package com.atlassian.confluence.macro.browser.beans;

public interface MacroTitle {
    String getKey();
}
