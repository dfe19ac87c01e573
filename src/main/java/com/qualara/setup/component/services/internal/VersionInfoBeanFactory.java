package com.qualara.setup.component.services.internal;

import com.qualara.setup.component.services.VersionInfoBean;

/**
 * Makes the platform's <code>VersionInfoBean</code> from the platform component's row.
 */
public class VersionInfoBeanFactory
{
    /** Plugin id of the platform component. */
    private static final String PLATFORM_ID = "7F6ED7EB-4077-41FE-AC22-CE0FE56D83D2";

    public static VersionInfoBean create()
    {
        PluginManagerServicesDAO.VersionInfo info = new PluginManagerServicesDAO().getVersion(PLATFORM_ID);
        return new VersionInfoBean(info == null ? null : info.getVersion());
    }
}
