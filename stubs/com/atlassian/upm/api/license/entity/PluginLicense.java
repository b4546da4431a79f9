// Stand-in for Jira's plugin licensing (UPM) API: a licence and the error that makes it invalid, if any.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    enum LicenseError { EXPIRED }

    Option<LicenseError> getError();
}
