package com.qualara.setup.component.services.internal;

/**
 * STAND-IN for the licence service, which cannot be had here.
 * It grants nothing: every answer is a refusal, always.
 */
public class SpsslicGlobal
{
    public static Boolean isLicensed(String pluginID)
    {
        return Boolean.FALSE;
    }

    public static boolean isLicenseOK(String pluginID)
    {
        return false;
    }

    public static boolean anyLicense()
    {
        return false;
    }
}
