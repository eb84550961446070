// Stand-in for the annotation that imports a Confluence component into the plug-in.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ConfluenceImport {
}
