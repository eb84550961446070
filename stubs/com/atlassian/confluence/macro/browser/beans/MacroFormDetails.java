// Stand-in for a macro's parameter form.
package com.atlassian.confluence.macro.browser.beans;

public interface MacroFormDetails {
    boolean hasRequiredParameters();
}
