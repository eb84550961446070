// Stand-in for the host's user manager.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
