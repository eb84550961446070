// Stand-in for the host's macro browser.
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import java.util.Set;

public interface MacroBrowserManager {
    Set<MacroMetadata> getMacroMetadata();
}
