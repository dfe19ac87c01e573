/*
 * Holds a version string fixed at construction; VersionInfoBeanFactory passes null here when no
 * row is found.
 */
package com.qualara.setup.component.services;

/**
 * Version of the platform.
 */
public class VersionInfoBean
{
    public VersionInfoBean(String inVersion)
    {
        fVersion = inVersion;
    }

    public String getVersion()
    {
        return fVersion;
    }

    private String fVersion;
}
