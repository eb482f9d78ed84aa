// Stand-in for the SDK's channel environment, whose fields InvokeYDLogManager reads and writes by reflection.
package com.lanvelor.fnsdk.core.log2;

public class ChannelEnv {

    public static String cid, oid, aid, ssrc, skwid, projectId, loginType, fngid, fnpid, fngtag, fnPidUnion, fnchannel,
            deviceId, hwDeviceId, deviceName, screen, operatorName, networkName, sdkVer, osVer, appVer, pkg, rid, oaid,
            mnqTag, mnqTagUtil;
}
