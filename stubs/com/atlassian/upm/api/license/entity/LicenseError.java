// Stand-in for the reasons a licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
}
