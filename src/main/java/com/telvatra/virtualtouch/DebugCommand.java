/*
 * Declares string keys for debug commands, each the shared prefix DEBUG_CMD_START followed by a
 * suffix that is four digits in all but one case. Because every key has the same prefix, two keys
 * are equal only when their suffixes are, and every suffix here is distinct. Nothing in the class
 * holds state or behaviour.
 */
package com.telvatra.virtualtouch;

/**
 * Every field is a constant expression built by concatenation, so the compiler folds each into one
 * string and copies it into any class that reads it; changing a value needs those classes rebuilt.
 */
public class DebugCommand {
    //=============general=======================
    public static final String DEBUG_CMD_START="8DF20A61-298E-4696-A1ED-22C51E47CDCF";

    //=============getter===========================
    public static final String DEBUG_GET_FPS_LEVEL_SETTING=DEBUG_CMD_START+"1001";
    public static final String DEBUG_GET_IP=DEBUG_CMD_START+"1002";
    public static final String DEBUG_GET_PORT=DEBUG_CMD_START+"1003";
    public static final String DEBUG_GET_ISINFOSHOWED=DEBUG_CMD_START+"1004";
    /**
     * No constant uses 1005, so the getter run skips from 1004 to 1006.
     */
    public static final String DEBUG_GET_HIDE_VIRTUALCONTROL=DEBUG_CMD_START+"1006";
    public static final String DEBUG_GET_RESOLUTION_SETTING=DEBUG_CMD_START+"1007";
    public static final String DEBUG_GET_FPS_SETTING=DEBUG_CMD_START+"1008";
    public static final String DEBUG_GET_BITRATE_LEVEL=DEBUG_CMD_START+"1009";
    public static final String DEBUG_GET_RT_BITRATE=DEBUG_CMD_START+"1010";
    public static final String DEBUG_GET_RT_BITLOSSRATE=DEBUG_CMD_START+"1011";
    public static final String DEBUG_FLOW_ID=DEBUG_CMD_START+"1020";
    public static final String DEBUG_IS_H265=DEBUG_CMD_START+"1030";
    /**
     * This getter takes 1014, below the 1020 and 1030 listed before it; 1012, 1013 and 1015 to
     * 1019 stay unused.
     */
    public static final String DEBUG_SOFT_DECODE_GET=DEBUG_CMD_START+"1014";
    public static final String DEBUG_GET_UUID=DEBUG_CMD_START+"1050";

    //=============config===========================
    public static final String DEBUG_CONFIG_=DEBUG_CMD_START+"2020";
    /**
     * DEBUG_CONFIG_ above takes 2020 out of sequence; 2013, 2019, 2026 and 2029 are used by no
     * constant here.
     */
    public static final String DEBUG_SET_VIMID=DEBUG_CMD_START+"2001";
    public static final String DEBUG_SET_AREATYPE=DEBUG_CMD_START+"2002";
    public static final String DEBUG_SET_RESOURCETYPE=DEBUG_CMD_START+"2003";
    public static final String DEBUG_SET_ACCKEY_IP=DEBUG_CMD_START+"2004";
    public static final String DEBUG_SET_SHOWINFO=DEBUG_CMD_START+"2005";
    public static final String DEBUG_SET_STARTPLAY_DIRECT=DEBUG_CMD_START+"2006";
    public static final String DEBUG_SET_SHOW_TOGGLEDESC=DEBUG_CMD_START+"2007";

    public static final String DEBUG_SET_LOG_ADAPT=DEBUG_CMD_START+"2008";
    public static final String DEBUG_SET_FORCE_H265=DEBUG_CMD_START+"2009";
    public static final String DEBUG_SET_LOG_TERMINATE=DEBUG_CMD_START+"2010";
    public static final String DEBUG_SET_LOG_LOCAL=DEBUG_CMD_START+"2011";
    public static final String DEBUG_SET_DEBUG_ROOM=DEBUG_CMD_START+"2012";
    public static final String DEBUG_SOFT_DECODE=DEBUG_CMD_START+"2015";

    /**
     * 2014 is listed after 2015, but the suffix alone sets the value, so the order of declaration
     * does not matter for these constants.
     */
    public static final String DEBUG_CONFIG_KEY=DEBUG_CMD_START+"2014";
    public static final String DEBUG_SET_RTC_FLEXFEC_ENABLE=DEBUG_CMD_START+"2016";
    public static final String DEBUG_SET_RTC_NCRYPTION_ENABLE=DEBUG_CMD_START+"2017";
    public static final String DEBUG_SET_RTC_LOG_ENABLE=DEBUG_CMD_START+"2018";

    public static final String DEBUG_SET_STREAM_LOG_ENABLE=DEBUG_CMD_START+"2021";
    public static final String DEBUG_SET_EGL_RENDER_ENABLE=DEBUG_CMD_START+"2022";
    public static final String DEBUG_SET_DUMP_VIDEO=DEBUG_CMD_START+"2023";
    public static final String DEBUG_SET_FORCE_QUIT=DEBUG_CMD_START+"2024";
    public static final String DEBUG_SET_DIRECT_CONNECT=DEBUG_CMD_START+"2025";

    public static final String DEBUG_SET_DISABLE_DECODE_REINIT=DEBUG_CMD_START+"2028";
    public static final String DEBUG_SET_IGNORE_FORCE_LOCK=DEBUG_CMD_START+"2027";
    /**
     * Its suffix is a word rather than four digits, the only such key, so its value differs from
     * every numeric key.
     */
    public static final String DEBUG_SET_UNION_URL=DEBUG_CMD_START+"DBEUG_SET_UNION_URL";

    //=============debug===========================
    public static final String DEBUG_CONFIG_KEY_MOUSE_MODE=DEBUG_CMD_START+"3001";

    //=============DEBUG BEGIN===========================
    public static final String DEBUG_NO_AUTH=DEBUG_CMD_START+"2030";
    /**
     * The section headings do not follow the number ranges: DEBUG_NO_AUTH above carries a 2xxx
     * suffix under this heading.
     */
    public static final String DEBUG_SET_DEMO_FLAG=DEBUG_CMD_START+"3000";
    /**
     * The 3001 that falls between these two belongs to DEBUG_CONFIG_KEY_MOUSE_MODE in the debug
     * section, so the 3000s are split across sections.
     */
    public static final String DEBUG_SET_DEBUG_MODE=DEBUG_CMD_START+"3002";

    public static final String DEBUG_SET_AV1_SUPPORT=DEBUG_CMD_START+"3016";
    public static final String DEBUG_WEBRTC_JSON_LOG=DEBUG_CMD_START+"3017";
    public static final String DEBUG_SUPPORT_CODECS=DEBUG_CMD_START+"3018";
    public static final String DEBUG_CLIENT_SUPPORT_HEVC=DEBUG_CMD_START+"3019";
    public static final String DEBUG_VPAD_NUM=DEBUG_CMD_START+"3020";
    public static final String DEBUG_DECODE=DEBUG_CMD_START+"3021";

    /**
     * 3010 and 3013 follow 3016 to 3021; no constant uses 3003 to 3009, 3011, 3012, 3014 or 3015.
     */
    public static final String DEBUG_SET_DUMP_FRAME_STAT=DEBUG_CMD_START+"3010";
    public static final String DEBUG_SET_SHOW_PTS=DEBUG_CMD_START+"3013";


    /**
     * This is the only suffix in the 4000s.
     */
    public static final String DEBUG_KEY_MOUSE_MODE_GET=DEBUG_CMD_START+"4001";

    //=====================player=======================
    public static final String Debug_Audio_Record_Write_File=DEBUG_CMD_START+"6001";
    public static final String Debug_Audio_Record_Use_Adjust_Volume=DEBUG_CMD_START+"6002";
    public static final String Debug_CHECKE_SIGNAL_SERVER=DEBUG_CMD_START+"7001";
    /**
     * 5001 is listed last but sorts between 4001 and the 6001 and 6002 pair; 7001 above is the
     * highest numeric suffix.
     */
    public static final String DEBUG_PLAYING_H265=DEBUG_CMD_START+"5001";
}
