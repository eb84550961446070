// Stand-in for the host's look-up of a macro's metadata by name.
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;

public interface MacroMetadataManager {
    MacroMetadata getMacroMetadataByName(String macroName);
}
