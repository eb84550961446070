// Stand-in for the template renderer's failure.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
}
