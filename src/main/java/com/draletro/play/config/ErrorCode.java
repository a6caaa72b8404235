/*
 * Defines integer codes reported by the SDK, grouped into numeric bands: 0 and -1 for plain
 * success and failure, 1000–1999 for internal errors, 2000–2999 for status notifications, the 4000
 * series for websocket-level events, and 7000–7999 for unified-rule statuses. The status band is
 * further split by hundreds for TV scan, phone scan, permission, cloud archive, meeting and
 * codec-change codes. Many members are written as a band base plus an offset, so moving a base
 * shifts every code derived from it. The class holds only constants, and nothing in it checks that
 * values are unique or that a code lies inside its band.
 */
package com.draletro.play.config;

/**
 * SDK 错误码
 */
public class ErrorCode {
    public static final int OK = 0; //成功
    public static final int ERROR = -1; // 错误
    public static final int ERROR_BASE = 1000; // 内部错误 顶层基础 +1000
    public static final int ERROR_SERVER_BUSY = ERROR_BASE + 1; // 服务端忙
    public static final int ERROR_GAME_LAUNCH_GAME_FAILED = ERROR_BASE + 2; // 启动游戏失败
    public static final int ERROR_PB_PROTOCOL = ERROR_BASE + 3; // protobuf协议错误
    public static final int ERROR_HARD_WARE = ERROR_BASE + 4; // 硬件问题
    public static final int ERROR_TIMEOUT = ERROR_BASE + 5; // 服务器等待超时
    public static final int ERROR_TOKEN_EXPIRED = ERROR_BASE + 6; // token过期
    public static final int ERROR_GAME_ID = ERROR_BASE + 7; // 无效游戏ID
    /**
     * Offsets in this group are not in order and skip some values: the derived codes run from 1016
     * down to 1009, and 1008 and 1013 are not assigned here.
     */
    public static final int ERROR_GAME_LAUNCH_APP_TOKEN_FAILED = ERROR_BASE + 16; // appToken不合法
    public static final int ERROR_GAME_LAUNCH_GAME_STREAM_FAILED = ERROR_BASE + 15; // 游戏流不合法
    public static final int ERROR_GAME_LAUNCH_GAME_CDKEY_FAILED = ERROR_BASE + 14; // 游戏CDKEY不合法
    public static final int ERROR_RESOURCE_RECYLING = ERROR_BASE + 12; // 资源回收中
    public static final int ERROR_GAME_RUNNING = ERROR_BASE + 11; // 游戏运行中
    public static final int ERROR_BALANCE_LOW = ERROR_BASE + 10; // 时长余额不足
    public static final int ERROR_AUTH = ERROR_BASE + 9;//鉴权错误
    /**
     * Written as literals rather than ERROR_BASE offsets, so they do not follow a change to
     * ERROR_BASE; 1017 to 1019 continue right after ERROR_BASE + 16.
     */
    public static final int ERROR_AUTH_FAILED = 1018;
    public static final int ERROR_PARAMS_INVALID = 1017;
    public static final int FLOW_ERROR = 1019;
    /**
     * Upper bound of the internal-error band that starts at ERROR_BASE, so that band spans 1000 to
     * 1999.
     */
    public static final int ERROR_BASE_END = 1999; // 内部错误（顶层）
    /**
     * 5000 lies outside every other band defined here.
     */
    public static final int STREAM_QUALITY = 5000;  //码流质量相关
    public static final int NET_CONTROL_DECODE_DELAY = 4001;//网络控制解码延迟
    /**
     * SERVER_ERROR and NET_CONTROL_RENDER_DELAY share 4002, and NET_CONTROL_DECODE_DELAY shares
     * 4001 with TOKEN_INVALID. Code that compares numbers therefore sees each pair as the same
     * value, and Java rejects two case labels with equal values in one switch.
     */
    public static final int SERVER_ERROR = 4002;//服务器错误
    public static final int NET_CONTROL_RENDER_DELAY = 4002;//网络控制渲染延迟
    public static final int KICK_OFF = 4003;
    /**
     * WEBSOCKET_BASE, GAME_EXIT and NET_QUALITY_TIP all equal 4000.
     */
    public static final int WEBSOCKET_BASE = 4000;// websocket 层面基础 +4000
    public static final int GAME_EXIT = 4000;
    public static final int TOKEN_INVALID = 4001;
    public static final int NET_QUALITY_TIP = 4000;//网络质量提示
    public static final int IDLE_TIMEOUT = 4004;
    public static final int USER_LOGOUT = 4005;
    /**
     * These resume and network codes sit in the STATUS_BASE band (2000–2999) but are written as
     * literals.
     */
    public static final int RESUME_STREAM_SUCCESS = 2017;
    public static final int RESUME_STREAM_FAILED = 2018;
    public static final int NETWORK_NONE = 2020;
    public static final int RESOLUTION_CHANGED = 2066;//分辨率变更
    /**
     * TV扫码错误码 +2100
     */
    public static final int STATUS_BASE_SCAN_TV_CODE = 2100;
    /**
     * Success uses the base value itself (2100), and failed and disabled follow at 2101 and 2102.
     */
    public static final int STATUS_CONTROL_TV_SUCCESS = STATUS_BASE_SCAN_TV_CODE;
    public static final int STATUS_CONTROL_TV_FAILED = STATUS_BASE_SCAN_TV_CODE + 1;
    public static final int STATUS_CONTROL_TV_DISABLE = STATUS_BASE_SCAN_TV_CODE + 2;

    /**
     * phone扫码错误码 +2200
     */
    public static final int STATUS_BASE_SCAN_PHONE_CODE = 2200;
    /**
     * Same pattern as the TV scan block: 2200 is success, then 2201 through 2204.
     */
    public static final int STATUS_CONTROL_SUCCESS = STATUS_BASE_SCAN_PHONE_CODE;
    public static final int STATUS_CONTROL_FAILED = STATUS_BASE_SCAN_PHONE_CODE + 1;
    public static final int STATUS_GERR_ALLOC_ARCHIVE_MIGRATION = STATUS_BASE_SCAN_PHONE_CODE + 2;
    public static final int STATUS_DATA_CHANNEL_DISCONNECT = STATUS_BASE_SCAN_PHONE_CODE + 3;
    public static final int STATUS_DATA_CHANNEL_CONNECT = STATUS_BASE_SCAN_PHONE_CODE + 4;


    /**
     * 权限相关错误码 +2300
     */
    public static final int BASE_PERMISSION = 2300;
    /**
     * Equal to BASE_PERMISSION (2300), so either name gives the same value.
     */
    public static final int STATUS_BASE_PERMISSION_CODE = 2300;
    public static final int BASE_RECORD_PERMISSION = BASE_PERMISSION + 1;//录音权限错误

    /**
     * 云分发 错误码 +2400
     */
    public static final int STATUS_BASE_CLOUD_FENFA = 2400;
    /**
     * Values 2401, 2402 and 2403; the base 2400 itself is not used as a code here.
     */
    public static final int STATUS_CLOUD_FENFA_FETCH_ARCHIVES_FAIL = STATUS_BASE_CLOUD_FENFA + 1;//重分发拉取存档失败
    public static final int STATUS_CLOUD_CLIENT_FETCH_ARCHIVES_FAIL = STATUS_BASE_CLOUD_FENFA + 2;//拉取存档失败
    public static final int STATUS_CLOUD_CLIENT_FETCH_ARCHIVES_TIMEOUT = STATUS_BASE_CLOUD_FENFA + 3;//拉取存档超时
    /**
     * 会议
     */
    public static final int STATUS_BASE_MEETING = 2500;
    /**
     * Meeting codes start at offset 1, giving 2501 to 2504.
     */
    public static final int STATUS_MEETING_JOIN_SUCCESS = STATUS_BASE_MEETING + 1;
    public static final int STATUS_MEETING_EXIT = STATUS_BASE_MEETING + 2;
    public static final int STATUS_MEETING_STOP = STATUS_BASE_MEETING + 3;
    public static final int STATUS_MEETING_JOIN_FAILED = STATUS_BASE_MEETING + 4;


    /**
     * 状态码 +2000
     */
    public static final int STATUS_BASE = 2000;
    //游戏启动成功
    public static final int STATUS_GAME_START_RENDER = STATUS_BASE + 1;
    //排队中
    public static final int STATUS_SERVER_INQUEUE = STATUS_BASE + 2;
    //资源预分配中
    public static final int STATUS_SERVER_PREALLOCATE = STATUS_BASE + 3;
    //申请资源分配成功
    public static final int STATUS_SERVER_ALLOCATE_SUCCESS = STATUS_BASE + 4;
    //申请资源分配失败
    public static final int STATUS_SERVER_ALLOCATE_FAILED = STATUS_BASE + 5;
    //游戏进程已结束
    public static final int STATUS_SERVER_GAME_INACTIVE = STATUS_BASE + 6;
    //游戏进程被KILL
    public static final int STATUS_GAME_KILLED = STATUS_BASE + 7;
    //服务器更新排队竞争力
    public static final int STATUS_SERVER_UPEATE_QUEUE_RANK = STATUS_BASE + 8;
    //服务器踢人下线
    public static final int STATUS_SERVER_GAME_KICKOFF = STATUS_BASE + 9;
    //时长余额不足
    public static final int STATUS_BALANCE_LOW = STATUS_BASE + 10;
    //余额不足停止游戏
    public static final int STATUS_BALANCE_LOW_GAME_KILLED = STATUS_BASE + 11;
    //怠机超时被停止游戏
    public static final int STATUS_IDLE_TIMEOUT_GAME_KILLED = STATUS_BASE + 12;
    //手柄占用超时被停止游戏
    public static final int STATUS_HOLD_TIMEOUT_GAME_KILLED = STATUS_BASE + 13;
    //StartBtn被占用超时被停止游戏
    public static final int STATUS_START_BUTTON_TIMEOUT = STATUS_BASE + 14;
    //服务端传过来的消息
    public static final int STATUS_TRANS_INFO = STATUS_BASE + 15;
    //本地更新检测中
    public static final int STATUS_GAME_UPDATING = STATUS_BASE + 16;
    //排队异常退出
    public static final int STATUS_QUEUE_ABNORMAL_EXIT = 2071;
    //获取不到VIP等级
    public static final int STATUS_GET_VIP_LEVEL_FAIL = 8002;
    //网络优先级设置成功
    public static final int STATUS_NETWORK_PRIORITY_SUCCESS = 7007;
    //网络优先级设置失败
    public static final int STATUS_NETWORK_PRIORITY_FAILED = 7008;
    //网络优先级不可用，重置为默认值
    public static final int STATUS_NETWORK_PRIORITY_RESET_DEFAULT = 7009;

    //协助中断
    public static final int STATUS_ASSIST_INTERRUPT = STATUS_BASE + 28;
    //服务器上报游戏启动时间
    public static final int STATUS_GAME_START_TIME_COST_REPORT = 7005;


    /**
     * Literal status codes from here on share the 2000–2999 band with the offset-based ones above
     * and are spread through it out of order, so search the whole class for a free value before
     * adding one.
     */
    public static final int STATUS_NET_BAD_ERROR = 2060;
    public static final int STATUS_ESTIMATE_LEVEL = 2092;
    public static final int STATUS_LOSS_TIPS = 2093;//丢包率算法回调

    /**
     * 2603 follows STATUS_CHANGED_SUCCESS (2601) and STATUS_CHANGED_FAILED (2602), which are
     * declared further down.
     */
    public static final int STATUS_CHANGED_FAILED_EXIT_GAME = 2603;


    /***
     * 码率模式切换返回码
     */
    public static final int STATUS_SET_BITRATE_MODE_RET = 2303;


    public static final int STATUS_STREAM_DISCONNECTED = 2052;
    public static final int STATUS_STREAM_ROTATE = 2054;

    //发射端请求断开连接，原因：
    public static final int STATUS_OWNER_REASON = 2043;
    /**
     * 2041 to 2043 are listed here in descending order.
     */
    public static final int STATUS_PARAMS_FAILED = 2042;
    public static final int STATUS_NOT_H265 = 2041;
    /**
     * 统一规则 状态码 +7000
     */
    public static final int STATUS_BASE_UNIFY_RULE_START = 7000;
    /**
     * Together with STATUS_BASE_UNIFY_RULE_START, this bounds the unified-rule band at 7000–7999.
     * STATUS_NETWORK_PRIORITY_* (7007–7009) and STATUS_GAME_START_TIME_COST_REPORT (7005),
     * declared earlier, also fall inside it.
     */
    public static final int STATUS_BASE_UNIFY_RULE_END = 7999;
    public static final int STATUS_GAME_SCENE_MEASURE_STATUS = 7006;
    /**
     * Offsets 0 to 4 give 7000 to 7004, so the first reset-hangup code equals the band start
     * itself.
     */
    public static final int STATUS_RESET_HANGUP_TIME_SUCCESS = STATUS_BASE_UNIFY_RULE_START + 0;
    public static final int STATUS_RESET_HANGUP_TIME_FAILED = STATUS_BASE_UNIFY_RULE_START + 1;
    public static final int STATUS_GAME_START_BE_TIME = STATUS_BASE_UNIFY_RULE_START + 2;
    public static final int STATUS_GAME_START_LS_TIME = STATUS_BASE_UNIFY_RULE_START + 3;
    public static final int STATUS_RENDER_STUCK_REPORT = STATUS_BASE_UNIFY_RULE_START + 4;

    /**
     * 2049 follows the pad add and free results 2045–2048 declared below.
     */
    public static final int STATUS_ACTION_PAD_CHANGE = 2049;//手柄变化状态码

    public static final int STATUS_STREAM_RESUME = 2053;
    //预估队列
    public static final int STATUS_RANK_ESTIMATE_TIME = 2055;
    public static final int STATUS_RANK_OUT = 2056;

    public static final int STATUS_SERVER_GAME_JUMP_KICK = 2057;
    public static final int STATUS_STREAM_ERROR_ONBACK = 2022;

    public static final int STATUS_F8_DOWN = 2021;
    public static final int STATUS_UNION_SUCCESS = 2058;
    public static final int STATUS_LONG_SELECT = 2062;
    public static final int STATUS_KEY_EVENT = 2065;

    public static final int STATUS_DEVICE_RENDER_LOW = 2050;
    /**
     * 2095 to 2099 form a consecutive run of render and receive notifications that ends at
     * STATUS_RECEIVE_VOLUME_NOTIFY.
     */
    public static final int STATUS_RENDER_FIRST_FRAME = 2095;
    public static final int STATUS_RECEIVE_FIRST_CMD = 2096;
    public static final int STATUS_RECEIVE_CLIP_BOARD = 2097;
    public static final int STATUS_RECEIVE_HIDE_KEYBOARD = 2098;//接收到隐藏手机键盘的消息回调

    /**
     * 获取音量回调
     */
    public static final int STATUS_RECEIVE_VOLUME_NOTIFY = 2099;

    /**
     * Free-mode codes occupy 2080 to 2086 without gaps.
     */
    public static final int STATUS_FREE_MODE_JOIN = 2080;
    public static final int STATUS_FREE_MODE_LEAVE = 2081;
    public static final int STATUS_FREE_JOIN_FAILED = 2082;
    public static final int STATUS_FREE_JOIN_CONTROL = 2083;
    public static final int STATUS_FREE_LEAVE_CONTROL = 2084;
    //通知关闭控制量
    public static final int STATUS_FREE_DISABLE_CONTROL = 2085;
    //根据提示退出放开模式
    public static final int STATUS_FREE_DISABLE_CONTROL_EXIT = 2086;
    public static final int STATUS_START_F12 = 2090;
    public static final int STATUS_START_F10_ALT = 2091;
    public static final int STATUS_START_X = 2019;
    public static final int STATUS_INPUT_METHOD = 2025;

    /**
     * STATUS_BASE + 37 = 2037, which sits between the battle codes 2036 and 2038 defined below.
     */
    public static final int STATUS_ASSIST_JOIN_FAILED = STATUS_BASE + 37;


    public static final int STATUS_GAME_FRAME = 2040;

    /**
     * Gamepad connect and disconnect are 2023 and 2024, while the add and free pad results run
     * from 2045 to 2048.
     */
    public static final int STATUS_GAMEPAD_CONNECT = 2023;
    public static final int STATUS_GAMEPAD_DISCONNECT = 2024;
    public static final int STATUS_ADD_PAD_SUCCESS = 2045;
    public static final int STATUS_ADD_PAD_FAIL = 2046;
    public static final int STATUS_FREE_PAD_SUCCESS = 2047;
    public static final int STATUS_FREE_PAD_FAIL = 2048;
    public static final int STATUS_MAX_COUNT_NUMBER = 2051;
    //RTC网络状态
    public static final int STATUS_RTC_NET_STATS = 2110;
    //RTC rtt状态
    public static final int STATUS_RTC_RTT = 2111;
    //手柄Y键召唤键盘
    public static final int STATUS_GAMEPAD_KEY_Y_KETBOARD = 2063;
    //手柄鼠标模式退出
    public static final int STATUS_GAMEPAD_MOUSE_EXIT = 2064;
    //存档错误
    public static final int STATUS_ARCHIVE_ERROR = 2061;

    /**
     * 2044 sits between STATUS_OWNER_REASON (2043) and STATUS_ADD_PAD_SUCCESS (2045).
     */
    public static final int STATUS_BE_TERMINATE = 2044;

    public static final int STATUS_CHANGED_SUCCESS = 2601;
    public static final int STATUS_CHANGED_FAILED = 2602;
    public static final int STATUS_CHANGED_LEVEL = 2610;
    /**
     * 8003 lies outside STATUS_BASE..STATUS_BASE_END, as does STATUS_GET_VIP_LEVEL_FAIL (8002).
     */
    public static final int STATUS_CURSOR_HIDE = 8003;
    /**
     * Upper bound of the status band; STATUS_CURSOR_HIDE, declared just above, does not fall
     * within it.
     */
    public static final int STATUS_BASE_END = 2999;
    /**
     * 2600 comes just before the change results 2601–2603 and STATUS_CHANGED_LEVEL (2610).
     */
    public static final int STATUS_CODEC_CONFIG = 2600;
    /**
     * Battle and assist codes interleave across 2026–2039. For example, STATUS_ASSIST_STOP_GAME
     * (2029) sits between assist stop (2027) and battle join (2030), and STATUS_ASSIST_INTERRUPT
     * (2028) and STATUS_ASSIST_JOIN_FAILED (2037) are declared earlier.
     */
    public static final int STATUS_BATTLE_JOIN = 2030;
    public static final int STATUS_BATTLE_LEAVE = 2031;
    public static final int STATUS_BATTLE_JOIN_FAILED = 2036;
    public static final int STATUS_ASSIST_START = 2026;
    public static final int STATUS_ASSIST_STOP = 2027;


    public static final int STATUS_BATTLE_ASSIST_FAILED_HOST = 2038;
    public static final int STATUS_BATTLE_INTERRUPT = 2032;
    public static final int STATUS_BATTLE_STOP_GAME = 2033;
    public static final int STATUS_ASSIST_STOP_GAME = 2029;
    public static final int STATUS_ASSIST_ASSIST_FAILED_HOST_OTHER = 2039;


    /**
     * 2034 and 2035 fill the gap inside the battle and assist run.
     */
    public static final int STATUS_SCREEN_CUT_SUCCESS = 2034;
    public static final int STATUS_SCREEN_CUT_FAILED = 2035;

}
