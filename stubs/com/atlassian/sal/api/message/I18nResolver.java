// Stand-in for the host's i18n resolver: the text of a key, or the key itself where none is known.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
