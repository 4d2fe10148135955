/*
 * Wraps a remote DVB service, reached through the IDVBService binder interface, behind plain Java
 * calls an Android app can make. connect() asks the system to bind by action name, plus package
 * when one is set. The binder proxy arrives later in mConnection.onServiceConnected, which stores
 * it in mService, registers mCallback and then tells the OnEventListener that the client is
 * connected. Nearly every public method follows one pattern: log, forward to mService when it is
 * set, print and drop any RemoteException, and return a fixed default when the service is missing
 * or the call fails. Events pushed by the service return through mCallback to the listener, or are
 * only logged when no listener is set, and disconnect() undoes the registration and the binding.
 */
package com.eltavan.dvb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.OutlinedHelpers;

import java.util.List;

/**
 * Each instance keeps its own binding state, its own cached video window and its own callback
 * stub, so two DVBClient objects bind separately and each registers a separate callback with the
 * service.
 */
public class DVBClient {
    /**
     * Client-side version string, returned by getVersionNo() and logged by the first constructor;
     * getDvbServiceVersionNo() asks the service for its own string instead.
     */
    public final static String DVBCLIENT_VERSION           = "20150826";

    /**
     * Client-side interface number returned by getInterfaceVersion() without contacting the
     * service; getDvbServiceInterfaceVersion() fetches the service's number, which falls back to 0
     * when the service is missing, so a 0 there means no answer rather than a mismatch.
     */
    private static int         INTERFACE_VERSION           = 1001;

    /* video layout */
    private int                video_x                     = 0;
    /**
     * Cached video window, with video_x above it, holding the values of the last setVideoWindow
     * whose remote call returned normally; before any such call the getters report origin 0,0 with
     * width 1080 and height 720.
     */
    private int                video_y                     = 0;
    private int                video_width                 = 1080;
    private int                video_height                = 720;

    /**
     * Binder proxy, null until onServiceConnected runs and null again after onServiceDisconnected
     * or disconnect(). Every forwarding method tests it first, so calls made after connect() but
     * before onConnected fire only log and return their defaults.
     */
    private IDVBService        mService                    = null;
    /**
     * Context used for both bindService and unbindService; Android requires the unbind to go
     * through the same context that bound, so this context must stay usable until disconnect().
     */
    private Context            mCtx                        = null;
    /**
     * True once bindService has accepted the request, false again after disconnect(). It follows
     * the binding request, not the proxy, so it can be true while mService is still null or has
     * been cleared by onServiceDisconnected.
     */
    private boolean            mIsBound;
    /**
     * Used as the intent action when binding, so it must match the action the service declares.
     */
    private String             mServiceIFName              = null;
    /**
     * Restricts the bind intent to one package; null leaves the intent with only the action set.
     */
    private String             mPackageName                = null;

    public static final String TAG                         = "DVBClient";

    /* version */
    public static final int    VERSION_FOR_STANDARD        = 1989;
    public static final int    VERSION_FOR_VIANEOS         = 1990;

    public static final String DB_VERSION_FIELD            = "DATABASEVERSION";

    /* service type */
    public static final int    TYPE_TV                     = 0;
    public static final int    TYPE_RADIO                  = 1;

    /* Subscriber TAG */
    public static final int    SUB_NONE                    = 0;
    public static final int    SUB_PLAY                    = 1;
    public static final int    SUB_RECORD                  = 2;

    /* constant content provider Uri */
    public static final Uri    TABLE_TIMER                 = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/timer_table");
    /**
     * All table URIs share the content authority of the DVB data provider, with TABLE_TIMER above,
     * and differ only in path; syncDatabase sends just that path to the service, so TABLE_SERVICE
     * becomes "/srv_table".
     */
    public static final Uri    TABLE_NETWORK               = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/net_table");
    public static final Uri    TABLE_TS                    = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/ts_table");
    public static final Uri    TABLE_SERVICE               = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/srv_table");
    public static final Uri    TABLE_EVENT                 = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/evt_table");
    public static final Uri    TABLE_BOUQUET               = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/bouq_table");
    public static final Uri    TABLE_RECORD                = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/rec_table");
    public static final Uri    TABLE_GRP                   = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/grp_table");
    public static final Uri    TABLE_GRP_MAP               = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/grp_map_table");
    public static final Uri    TABLE_SUBTITLE              = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/subtitle_table");
    public static final Uri    TABLE_TELETEXT              = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/teletext_table");
    /**
     * The table syncProgram() passes to syncDatabase with id 0, which sends the path "/raw_sql".
     */
    public static final Uri    RAW_SQL                     = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/raw_sql");
    public static final Uri    TABLE_DIMENSION             = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/dimension_table");
    public static final Uri    TABLE_SAT_PARA              = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/sat_para_table");
    public static final Uri    EXEC_SQL                    = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/exec_sql");
    public static final Uri    IMPORT_DB                   = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/import_db");
    public static final Uri    EXPORT_DB                   = Uri.parse("content://com.eltavan.dvb.DVBDataProvider/export_db");

    /* rotor command */
    public static final int    ROTOR_CMD_STOP_MOVING        = 0;                                   /* stop motor                                */
    public static final int    ROTOR_CMD_DISABLE_LIMIT      = 1;                                   /* disable limit                             */
    public static final int    ROTOR_CMD_SET_ELIMIT         = 2;                                   /* set east limit                            */
    public static final int    ROTOR_CMD_SET_WLIMIT         = 3;                                   /* set west limit                            */
    public static final int    ROTOR_CMD_MOVE_EAST          = 4;                                   /* move step east                            */
    public static final int    ROTOR_CMD_MOVE_WEST          = 5;                                   /* move step west                            */
    public static final int    ROTOR_CMD_STORE_POSITION     = 6;                                   /* store position                            */
    public static final int    ROTOR_CMD_GOTO_POSITION      = 7;                                   /* goto stored position                      */
    public static final int    ROTOR_CMD_GOTOX              = 8;                                   /* move motor x steps                        */
    public static final int    ROTOR_CMD_POSITION_RECALCULATE = 9;                                   /* recalculate positions                     */

    /* sort channel method */
    public static final int    SORT_CHAN_BY_FREQ_SRV_ID     = 0;
    /**
     * SORT_CHAN_BY_SCAN_ORDER (1) and SORT_CHAN_BY_LCN (2) equal the literals that the boolean-lcn
     * startScan overloads send in the argument slot that the sort_method overload fills.
     */
    public static final int    SORT_CHAN_BY_SCAN_ORDER      = 1;
    public static final int    SORT_CHAN_BY_LCN             = 2;
    public static final int    SORT_CHAN_BY_HD_SD           = 3;
    public static final int    SORT_CHAN_BY_OCA             = 4;
    private static final int   mDefaultSortMethod           = SORT_CHAN_BY_SCAN_ORDER;

    /* start scan mode */
    public static final int    SCAN_STD_DVB                 = 0;
    public static final int    SCAN_STD_ATSC                = 1;
    public static final int    SCAN_STD_ISDB                = 2;

    public static final int    SCAN_AUTO                    = 1;
    public static final int    SCAN_MANUAL                  = 2;
    public static final int    SCAN_ALLBAND                 = 3;

    /* satellite scan mode */
    public static final int    SCAN_SAT_BLIND               = 0x00000004;
    /**
     * Blind scan is bit 2 (value 4) and unicable is bit 4 (value 16); neither overlaps the filter
     * flags below, which use bit 3 and bits 5 through 10.
     */
    public static final int    SCAN_SAT_UNICABLE            = 0x00000010;

    /* DTV monitor mode */
    public static final int    MODE_DVB_IDLE                = 0x00000000;
    /**
     * The DVB state lives in the low four bits that MODE_DVBMASK selects; play and record are
     * separate bits, so MODE_DVB_REC_AND_PLAY is 1 | 2 = 3, and idle is all four bits clear.
     */
    public static final int    MODE_DVB_PLAY                = 0x00000001;
    public static final int    MODE_DVB_RECORD              = 0x00000002;
    public static final int    MODE_DVB_REC_AND_PLAY        = 0x00000003;
    public static final int    MODE_DVB_MONITOR             = 0x00000004;
    public static final int    MODE_DVB_SCAN                = 0x00000008;
    public static final int    MODE_DVBMASK                 = 0x0000000F;
    /**
     * Bit 8 lies outside MODE_DVBMASK, so masking a combined mode such as 0x103 with 0xF keeps
     * only the DVB part, 3.
     */
    public static final int    MODE_TIMESHIFTING            = 0x00000100;
    /**
     * Equals MODE_TIMESHIFTING | MODE_DVB_REC_AND_PLAY, that is 0x100 | 0x3 = 0x103.
     */
    public static final int    MODE_TimeShifting            = 0x00000103;

    /* scan filter flags */
    public static final int    SCAN_T_T2                    = 1 << 9;                              //DVBT DVBT2
    public static final int    SCAN_1SEG_OFF                = 1 << 8;
    public static final int    SCAN_RADIO                   = 1 << 7;
    public static final int    SCAN_TV                      = 1 << 6;
    public static final int    SCAN_FTA                     = 1 << 5;                              // FTA
    public static final int    SCAN_SEARCHBAT               = 1 << 3;
    public static final int    SCAN_SAVE_DUP                = 1 << 10;                             //save duplicate channel

    /* scan source type */
    public static final int    SCAN_SOURCE_OFFSET           = 12;                                  // dvbsource type
    /**
     * Source types are the values 1, 2 and 3 in a two-bit field starting at bit 12 (4096, 8192,
     * 12288), so SCAN_DVBS equals SCAN_DVBC | SCAN_DVBT, and a bit test such as (flags &
     * SCAN_DVBC) != 0 is also true for a DVBS value; compare the whole field instead.
     */
    public static final int    SCAN_DVBC                    = 1 << SCAN_SOURCE_OFFSET;             // DVBC type
    public static final int    SCAN_DVBT                    = 2 << SCAN_SOURCE_OFFSET;             // DVBT type
    public static final int    SCAN_DVBS                    = 3 << SCAN_SOURCE_OFFSET;             // DVBS type

    /* HD / SD filter */
    public static final int    SCAN_HD                      = 0x1 << 15;
    public static final int    SCAN_SD                      = 0x1 << 16;

    /**
     * These three share the upper half 0x0002 with the running states below.
     */
    public static final int    PLAYER_START                 = 0x00020006;
    public static final int    PLAYER_FF_END                = 0x00020007;                          //for ff_end
    public static final int    PLAYER_FB_END                = 0x00020008;                          //for fb_end

    /* DVBPlayer status */
    public static final int    PLAYER_INITING               = 0x00010001;
    public static final int    PLAYER_TYPE_REDY             = 0x00010002;
    public static final int    PLAYER_INITOK                = 0x00010003;
    public static final int    PLAYER_RUNNING               = 0x00020001;
    public static final int    PLAYER_BUFFERING             = 0x00020002;
    public static final int    PLAYER_PAUSE                 = 0x00020003;
    public static final int    PLAYER_SEARCHING             = 0x00020004;
    public static final int    PLAYER_SEARCHOK              = 0x00020005;
    public static final int    PLAYER_ERROR                 = 0x00030001;
    public static final int    PLAYER_PLAYEND               = 0x00030002;
    public static final int    PLAYER_STOPED                = 0x00030003;
    public static final int    PLAYER_EXIT                  = 0x00030004;

    /* ISDBT Layer Setting */
    public static final int    DTV_ISDBT_PARTIAL_RECEPTION  = 18;
    public static final int    DTV_ISDBT_LAYER_ENABLED      = 41;
    /**
     * Layers A, B and C are bits 16, 17 and 18, so all three together are 0x10000 | 0x20000 |
     * 0x40000 = 0x70000.
     */
    public static final int    ISDBT_LAYERA                 = 1 << 16;
    public static final int    ISDBT_LAYERB                 = 1 << 17;
    public static final int    ISDBT_LAYERC                 = 1 << 18;

    /* Record Status */
    public static final int    REC_NOT_START                = 0;
    public static final int    REC_WAIT_START               = 1;
    public static final int    REC_RECORDING                = 2;
    public static final int    REC_END                      = 3;

    /**
     * Binds later to the given action inside the caller's own package, taken from
     * ctx.getPackageName(); the constructor only stores state, and nothing is bound until
     * connect().
     */
    public DVBClient(Context ctx, String serv_ifname) {
        OutlinedHelpers.log(OutlinedHelpers.builder("DVBClient: serv_ifname = ", serv_ifname,
                " ,DVBCLIENT_VERSION = " + DVBCLIENT_VERSION + " ,INTERFACE_VERSION =  "), INTERFACE_VERSION, TAG);

        mCtx = ctx;
        mServiceIFName = serv_ifname;
        mIsBound = false;
        mPackageName = ctx.getPackageName();
    }
    
    /**
     * Stores serv_package as given; a null package makes connect() send an intent that carries
     * only the action.
     */
    public DVBClient(Context ctx, String serv_ifname,String serv_package) {
        StringBuilder builder = new StringBuilder("DVBClient: serv_ifname = ");
        builder.append(serv_ifname).append(" ,serv_package = ").append(serv_package).append(" ,INTERFACE_VERSION =  ");
        OutlinedHelpers.log(builder, INTERFACE_VERSION, TAG);

        mCtx = ctx;
        mServiceIFName = serv_ifname;
        mIsBound = false;
        mPackageName = serv_package;
    }
    
    /**
     * Returns 0 when a binding is already in place or bindService accepted the request, and -1
     * when it was refused. A 0 only means the bind was requested: mService stays null until
     * onServiceConnected runs, and the listener's onConnected marks the point from which the
     * forwarding methods reach the service.
     */
    public int connect() {

        int result;

        Log.d(TAG, "connect: " + Thread.currentThread().getName());

        // Stops a second bindService with the same mConnection. The test looks only at the binding
        // flag, so it also returns 0 while mService is null after onServiceDisconnected.
        if (mIsBound) {
            Log.d(TAG, "connect: already connect,do nothing");
            return 0;
        }

        // Builds the bind intent from the action name, adding the package only when one is known.
        Intent intent = new Intent();
        intent.setAction(mServiceIFName);
        if(mPackageName != null)
          intent.setPackage(mPackageName);

        // BIND_AUTO_CREATE lets the system start the service if it is not running; when this
        // returns false mIsBound stays false, so a later connect() tries again.
        boolean bindResult = mCtx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "FINISH: connect");

        if (bindResult == true){
            mIsBound = true;
            result = 0;
        }
        else
            result = -1;

        return result;
    }

    /**
     * Always returns 0. When bound, it unregisters mCallback while the proxy is still set, then
     * unbinds and clears both mService and mIsBound, so a following connect() binds afresh. A
     * second call finds mIsBound false and only logs.
     */
    public int disconnect() {
        Log.d(TAG, "disconnect");

        if (mIsBound) {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {

                }
            } else {
                Log.e(TAG, "disconnect: mService = NULL");
            }

            // Must use the same context and connection object that connect() bound with; mCtx and
            // mConnection are both fixed per instance, which keeps the pair matched.
            mCtx.unbindService(mConnection);
            mService = null;
            mIsBound = false;
        } else {
            Log.d(TAG, "disconnect: not connect,do nothing ");
        }

        Log.d(TAG, "FINISH: disconnect");
        return 0;
    }

    /**
     * Reports the binding flag only; true does not guarantee that mService is set, because the
     * proxy arrives asynchronously and can be cleared by onServiceDisconnected.
     */
    public boolean isConnect() {
        return mIsBound;
    }

    /**
     * Forwards with the audio language fixed to "default", the same value the three-argument
     * playByServiceNumber supplies.
     */
    public void playByServiceID(int service_id,boolean lock_check) {
        Log.d(TAG, "PDVB playByServiceID3: (service_id = " + service_id + " lock_check = " + lock_check + ")");
        if (mService != null) {
            try {
                mService.playByServiceID(service_id, lock_check, "default");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "playByServiceID: mService = NULL");
        }

        Log.d(TAG, "PDVB playByServiceID3: FINISH");
    }

    /**
     * Full form of the number-based play; src, dtype and num go to the service unchanged. Like the
     * other void wrappers it reports nothing back: a missing service or a RemoteException only
     * leaves a log entry.
     */
    public void playByServiceNumber(int src, int dtype, int num, boolean lock_check, String aud_language) {
        Log.d(TAG, "PDVB playByServiceNumber2: (src = " + src + " type = " + dtype + " num = " + num + " lock_check = " + lock_check + " aud_language = "+ aud_language+")");
        if (mService != null) {
            try {
                mService.playByServiceNumber(src, dtype, num, lock_check, aud_language);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "playByServiceNumber: mService = NULL");
        }
        
        Log.d(TAG, "PDVB playByServiceNumber2: FINISH");
    }

    /**
     * Fills in src = -1 and aud_language "default", so playByServiceNumber(TYPE_TV, 5, true)
     * becomes playByServiceNumber(-1, 0, 5, true, "default").
     */
    public void playByServiceNumber(int type, int num, boolean lock_check) {
        Log.d(TAG, "playByServiceNumber1: (type= " + type + " num = " + num + " lock_check = " + lock_check + ")");
        playByServiceNumber(-1, type, num, lock_check, "default");
        Log.d(TAG, "playByServiceNumber1: FINISH");
    }

    /**
     * Forwards reset_ts as given; the no-argument overload below always passes true.
     */
    public void stopPlaying(boolean reset_ts) {
        Log.d(TAG, "PDVB stopPlaying1: " + " reset_ts = " + reset_ts);
        if (mService != null) {
            try {
                mService.stopPlaying(reset_ts);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "stopPlaying: mService = NULL,do nothing");
        }
        Log.d(TAG, "PDVB stopPlaying: FINISH");

    }

    /**
     * Sends three requests in a fixed order: blank the video, ask for the buffer to be cleared on
     * stop, then stop with reset_ts true, so both settings have been sent before the stop request
     * goes out.
     */
    public void stopPlaying() {
        Log.d(TAG, "stopPlaying3");
        enableVideoBlackout(true);
        setClearVideoBufferModeForStopPlaying(true);
        stopPlaying(true);
        Log.d(TAG, "FINISH: stopPlaying3");
    }

    /**
     * Private helper; in this class only stopPlaying() calls it, just before the stop request.
     */
    private void setClearVideoBufferModeForStopPlaying(boolean isClearVideoBufferMode) {
        OutlinedHelpers.log("setClearVideoBufferModeForStopPlaying:  isClearVideoBufferMode = ", isClearVideoBufferMode, TAG);
        if (mService != null) {
            try {
                mService.setClearVideoBufferModeForStopPlaying(isClearVideoBufferMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setClearVideoBufferModeForStopPlaying: mService = NULL,do nothing");
        }
        Log.d(TAG, "setClearVideoBufferModeForStopPlaying: FINISH");
    }

    /**
     * Forwards the audio track index with no range check on this side.
     */
    public void switchCurrentAudio(int aud_idx) {
        OutlinedHelpers.log("switchCurrentAudio: aud_idx =", aud_idx, TAG);
        if (mService != null) {
            try {
                mService.switchCurrentAudio(aud_idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "switchCurrentAudio: mService = NULL");
        }
        Log.d(TAG, "FINISH: switchCurrentAudio");
    }

    /**
     * Forwards the audio pid, the format value and the flag unchanged.
     */
    public void switchTimeshiftPVRAudio(int apid, int afmt, boolean changeDTVaudio) {
        Log.d(TAG, OutlinedHelpers.builder("switchTimeshiftPVRAudio: (apid = ", apid, ",afmt = ", afmt, ", changeDTVaudio = ")
                .append(changeDTVaudio).append(")").toString());
        if (mService != null) {
            try {
                mService.switchTimeshiftPVRAudio(apid, afmt, changeDTVaudio);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "switchTimeshiftPVRAudio: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: switchTimeshiftPVRAudio");
    }

    /**
     * Forwards the mode value; getScreenmode reads it back.
     */
    public void setScreenmode(int mode) {
        OutlinedHelpers.log("setScreenmode: mode = ", mode, TAG);
        if (mService != null) {
            try {
                mService.setScreenmode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setScreenmode: mService = NULL");
        }
        Log.d(TAG, "FINISH: setScreenmode");
    }

    /**
     * Returns 0 when the service is missing or the call fails, which cannot be told apart from a
     * real mode 0.
     */
    public int getScreenmode() {
        Log.d(TAG, "getScreenmode");
        int mode = 0;
        if (mService != null) {
            try {
                mode = mService.getScreenmode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getScreenmode: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getScreenmode: mode = ", mode, TAG);
        return mode;
    }

    /**
     * Forwards the loop-through switch; setLoopthroughInSuspend below sets a separate value
     * through its own remote call.
     */
    public void switchLoopThrough(boolean enableLoopthrough) {
        OutlinedHelpers.log("switchLoopThrough: enableLoopthrough = ", enableLoopthrough, TAG);
        if (mService != null) {
            try {
                mService.switchLoopThrough(enableLoopthrough);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "switchLoopThrough: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: switchLoopThrough");
    }

    public void setLoopthroughInSuspend(boolean enableLoopthrough) {
        OutlinedHelpers.log("setLoopthroughInSuspend: enableLoopthrough = ", enableLoopthrough, TAG);
        if (mService != null) {
            try {
                mService.setLoopthroughInSuspend(enableLoopthrough);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setLoopthroughInSuspend: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setLoopthroughInSuspend");
    }

    /**
     * Forwards the time mode; getDVBTimeMode reads it back.
     */
    public void setDVBTimeMode(int mode) {
        OutlinedHelpers.log("setDVBTimeMode,mode=", mode, TAG);
        if (mService != null) {
            try {
                mService.setDVBTimeMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setDVBTimeMode: mService = NULL,do nothing");
        }
        Log.d(TAG, "setDVBTimeMode FINISH");
    }

    /**
     * Falls back to 0 when there is no proxy or the remote call throws.
     */
    public int getDVBTimeMode() {
        Log.d(TAG, "getDVBTimeMode");
        int iDvbTimeMode = 0;

        if (mService != null) {
            try {
                iDvbTimeMode = mService.getDVBTimeMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getDVBTimeMode: mService = NULL,do nothing");
        }

        Log.d(TAG, "getDVBTimeMode FINISH");
        return iDvbTimeMode;

    }
    
    /**
     * Unlike its neighbours it logs nothing on success; the result is an int from the service and
     * 0 when no answer is available.
     */
    public int getTDTTime() {
        
        int iTDTTimeStamp = 0;

        if (mService != null) {
            try {
                iTDTTimeStamp = mService.getTDTTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getTDTTime: mService = NULL,do nothing");
        }

        return iTDTTimeStamp;

    }    

    /**
     * Forwards the output mode; getAudioOutputMode reads it back.
     */
    public void setAudioOutputMode(int mode) {
        OutlinedHelpers.log("setAudioOutputMode: mode = ", mode, TAG);
        if (mService != null) {
            try {
                mService.setAudioOutputMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setAudioOutputMode: mService = NULL");
        }
        Log.d(TAG, "FINISH: setAudioOutputMode");
    }

    /**
     * Returns 0 as its fallback, indistinguishable from a real mode 0.
     */
    public int getAudioOutputMode() {
        Log.d(TAG, "getAudioOutputMode");
        int mode = 0;
        if (mService != null) {
            try {
                mode = mService.getAudioOutputMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getAudioOutputMode: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getAudioOutputMode: mode = ", mode, TAG);
        return mode;
    }
    
    /**
     * Triggers the check on the service side and waits for nothing; any outcome has to be read
     * separately, for example through isBlocked().
     */
    public void forceParentalRatingCheck() {
        Log.d(TAG, "forceParentalRatingCheck");
        if (mService != null) {
            try {
                mService.forceParentalRatingCheck();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "forceParentalRatingCheck: mService = NULL");
        }
        Log.d(TAG, "FINISH: forceParentalRatingCheck");
    }
    
    /**
     * Returns false both for "not blocked" and for "no answer", so the result alone cannot confirm
     * that playback is unblocked.
     */
    public boolean isBlocked() {
        Log.d(TAG, "isBlocked");
        boolean isblocked = false;
        if (mService != null) {
            try {
                isblocked = mService.isBlocked();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isBlocked: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: isBlocked: isblocked = ", isblocked, TAG);
        return isblocked;
    }
    
    /**
     * false covers both "not playing" and a missing or failing service.
     */
    public boolean isPlaying() {
        Log.d(TAG, "isPlaying");
        boolean isplay = false;
        if (mService != null) {
            try {
                isplay = mService.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isPlaying: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: isPlaying: isplay = ", isplay, TAG);
        return isplay;
    }
    
    /**
     * Forwards the subtitle switch; getSubtitleStatus reads it back.
     */
    public void setSubtitleStatus(boolean status) {
        OutlinedHelpers.log("setSubtitleStatus: status = ", status, TAG);
        if (mService != null) {
            try {
                mService.setSubtitleStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSubtitleStatus: mService = NULL");
        }
        Log.d(TAG, "FINISH: setSubtitleStatus");
    }
    
    /**
     * Falls back to false when the service is missing or throws.
     */
    public boolean getSubtitleStatus() {
        Log.d(TAG, "getSubtitleStatus");
        boolean b = false;
        if (mService != null) {
            try {
                b = mService.getSubtitleStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSubtitleStatus: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getSubtitleStatus: b = ", b, TAG);
        return b;
    }
    
   /**
    * Forwards the LCN switch; setLcnStatusDefaultValue below is a separate remote call for the
    * default value.
    */
   public void setLcnStatus(boolean status) {
        OutlinedHelpers.log("setLcnStatus: status = ", status, TAG);
        if (mService != null) {
            try {
                mService.setLcnStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setLcnStatus: mService = NULL");
        }
        Log.d(TAG, "FINISH: setLcnStatus");
    }
  
    /**
     * Falls back to false when no answer is available.
     */
    public boolean getLcnStatus() {
        Log.d(TAG, "getLcnStatus");
        boolean b = false;
        if (mService != null) {
            try {
                b = mService.getLcnStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getLcnStatus: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getLcnStatus: b =", b, TAG);
        return b;
    }
    
    /**
     * Separate from setLcnStatus: this sends the default value, not the current one.
     */
    public void setLcnStatusDefaultValue(boolean status) {
        OutlinedHelpers.log("setLcnStatusDefaultValue: status = ", status, TAG);
        if (mService != null) {
            try {
                mService.setLcnStatusDefaultValue(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setLcnStatusDefaultValue: mService = NULL");
        }
        Log.d(TAG, "FINISH: setLcnStatusDefaultValue");
        
    }
    
    /**
     * Forwards the subtitle type; getSubtitleType reads it back.
     */
    public void setSubtitleType(int type) {
        OutlinedHelpers.log("setSubtitleType: type = ", type, TAG);
        if (mService != null) {
            try {
                mService.setSubtitleType(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSubtitleType: mService = NULL");
        }
        Log.d(TAG, "FINISH: setSubtitleType");
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getSubtitleType() {
        Log.d(TAG, "getSubtitleType");
        int type = 0;
        if (mService != null) {
            try {
                type = mService.getSubtitleType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSubtitleType: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getSubtitleType: type =", type, TAG);
        return type;
    }
    
    /**
     * The fallback 0 has the same numeric value as MODE_DVB_IDLE.
     */
    public int getCurrentMode() {
        Log.d(TAG, "getCurrentMode");
        int mode = 0;
        if (mService != null) {
            try {
               mode = mService.getCurrentMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentMode: mService = NULL");
        }
        OutlinedHelpers.log("getCurrentMode: mode = ", mode, TAG);
        return mode;
    }
    
    /**
     * Forwards the rating value unchanged; no range check happens here.
     */
    public void setParentalRating(int pr) {
        OutlinedHelpers.log("setParentalRating: pr = ", pr, TAG);
        if (mService != null) {
            try {
               mService.setParentalRating(pr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setParentalRating: mService = NULL");
        }
        Log.d(TAG, "FINISH: setParentalRating");
    }
    
    /**
     * Falls back to 0 when the service is missing or throws.
     */
    public int getParentalRating() {
        Log.d(TAG, "getParentalRating");
        int pr = 0;
        if (mService != null) {
            try {
                pr = mService.getParentalRating();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getParentalRating: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getParentalRating: pr = ", pr, TAG);
        return pr;
    }
    
    /**
     * Forwards the region index; the name list comes from getTeletextRegionName and the current
     * index from getTeletextRegion.
     */
    public void setTeletextRegion(int idx) {
        OutlinedHelpers.log("setTeletextRegion, idx ", idx, TAG);
        if (mService != null) {
            try {
                mService.setTeletextRegion(idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setTeletextRegion: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setTeletextRegion");
    }
    
    /**
     * Returns 0 as its fallback; on success the value is logged both inside the try and again at
     * the end.
     */
    public int getTeletextRegion() {
        Log.d(TAG, "getTeletextRegion");
        int iTeletextRegion = 0;
        if (mService != null) {
            try {
                iTeletextRegion = mService.getTeletextRegion();
                Log.d(TAG, "getTeletextRegion: iTeletextRegion = " + iTeletextRegion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getTeletextRegion: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getTeletextRegion: iTeletextRegion = ", iTeletextRegion, TAG);
        return iTeletextRegion;
    }
    
    /**
     * Forwards the region index; the names come from getSubtitleRegionNames or
     * getSubtitleRegionFullNames.
     */
    public void setSubtitleRegion(int idx) {
        OutlinedHelpers.log("setSubtitleRegion, index ", idx, TAG);
        if (mService != null) {
            try {
                mService.setSubtitleRegion(idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSubtitleRegion: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setSubtitleRegion");
    }
    
    /**
     * Returns the service's string, or null when no answer is available, so callers must handle
     * null.
     */
    public String getTeletextRegionName() {
        Log.d(TAG, "getTeletextRegionName");
        String name = null;
        if (mService != null) {
            try {
                name = mService.getTeletextRegionName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setTeletextRegion: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getTeletextRegionName: name = ", name, TAG);
        return name;
    }
    
    /**
     * Returns null when the service is missing or the call throws.
     */
    public String getSubtitleRegionNames() {
        Log.d(TAG, "getSubtitleRegionNames");
        String name = null;
        if (mService != null) {
            try {
                name = mService.getSubtitleRegionNames();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSubtitleRegionNames: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getSubtitleRegionNames: name = ", name, TAG);
        return name;
    }
    
    /**
     * Same null fallback as getSubtitleRegionNames; it asks a separate remote method.
     */
    public String getSubtitleRegionFullNames() {
        Log.d(TAG, "getSubtitleRegionFullNames");
        String name = null;
        if (mService != null) {
            try {
                 name = mService.getSubtitleRegionFullNames();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSubtitleRegionFullNames: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getSubtitleRegionFullNames: name = ", name, TAG);
        return name;
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getSubtitleRegion() {
        Log.d(TAG, "getSubtitleRegion");
        int iSubRegion = 0;
        if (mService != null) {
            try {
                iSubRegion = mService.getSubtitleRegion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSubtitleRegion: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getSubtitleRegion: iSubRegion = ", iSubRegion, TAG);
        return iSubRegion;
    }
    
    /**
     * Returns null when unavailable; setRecorderStorePath further down sends a new path.
     */
    public String getRecorderStorePath() {
        Log.d(TAG, "getRecorderStorePath");
        String strRecoderStorePath = null;
        if (mService != null) {
            try {
                strRecoderStorePath = mService.getRecorderStorePath();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getRecorderStorePath: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getRecorderStorePath: strRecoderStorePath = ", strRecoderStorePath, TAG);
        return strRecoderStorePath;
    }
    
    /**
     * false means either not time shifting or no answer from the service.
     */
    public boolean isTimeShifting(){
        Log.d(TAG, "isTimeShifting");
        boolean isTimeShifting = false;
        if (mService != null) {
            try {
                isTimeShifting = mService.isTimeShifting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isTimeShifting: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: isTimeShifting: isTimeShifting = ", isTimeShifting, TAG);
        return isTimeShifting;
    }

	 /**
	  * Forwards the duration value unchanged; getTimeShiftingDuration reads it back.
	  */
	 public void setTimeShiftingDuration(int duration) {

		  OutlinedHelpers.log("setTimeShiftingDuration: duration = ", duration, TAG);
		  if (mService != null) {
				try {
					 mService.setTimeShiftingDuration(duration);
				} catch (RemoteException e) {
					 e.printStackTrace();
				}
		  } else {
				Log.e(TAG, "setTimeShiftingDuration: mService = NULL,do nothing");
		  }
		  OutlinedHelpers.log("FINISH: setTimeShiftingDuration: duration = ", duration, TAG);
	 }

	 /**
	  * Falls back to 0 when the service is missing or throws.
	  */
	 public int getTimeShiftingDuration() {
		  Log.d(TAG, "getTimeShiftingDuration ");
		  int duration = 0;
		  if (mService != null) {
				try {
					 duration = mService.getTimeShiftingDuration();
					
				} catch (RemoteException e) {
					 e.printStackTrace();
				}
		  } else {
				Log.e(TAG, "getTimeShiftingDuration: mService = NULL,do nothing");
		  }
		  OutlinedHelpers.log("FINISH: getTimeShiftingDuration: duration = ", duration, TAG);
		  return duration;
	 }

    /**
     * false covers both "no recording playing" and no answer.
     */
    public boolean isPvrPlaying() {
        Log.d(TAG, "isPvrPlaying");
        boolean isPvrPlaying = false;
        if (mService != null) {
            try {
                isPvrPlaying = mService.isPvrPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isPvrPlaying: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: isPvrPlaying: isPvrPlaying = ", isPvrPlaying, TAG);
        return isPvrPlaying;
    }
    
    /**
     * The fallback 0 has the same value as TYPE_TV, so a missing service reads as that type.
     */
    public int getCurrentServiceType() {
        Log.d(TAG, "getCurrentServiceType");
        int type = 0;
        if (mService != null) {
            try {
               type = mService.getCurrentServiceType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentServiceType: mService = NULL");
        }
        OutlinedHelpers.log("getCurrentServiceType: type = ", type, TAG);
        return type;
    }
    
    /**
     * Starts from -1 rather than 0, so a missing service or failed call yields -1.
     */
    public int getDBVersion() {
        Log.d(TAG, "getDBVersion");
        int iReturnValue = -1;
        if (mService != null) {
            try {
                iReturnValue = mService.getDBVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getDBVersion: mService = NULL");
        }
        return iReturnValue;
    }

    /**
     * Takes no arguments and returns nothing; it only forwards the request.
     */
    public void playServiceAndStayAudioOutput() {
        Log.d(TAG, "playServiceAndStayAudioOutput : enter ");
        if (mService != null) {
            try {
                mService.playServiceAndStayAudioOutput();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "playServiceAndStayAudioOutput: mService = NULL,do nothing");
        }

        Log.d(TAG, "playServiceAndStayAudioOutput FINISH");
    }

    /**
     * Forwards the antenna type; getAntennaType reads it back with a fallback of 0.
     */
    public void setAntennaType(int antennaType) {
        OutlinedHelpers.log("setAntennaType : type = ", antennaType, TAG);
        if (mService != null) {
            try {
                mService.setAntennaType(antennaType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "setAntennaType: mService = NULL,do nothing");
        }

        Log.d(TAG, "setAntennaType FINISH");
    }

    /**
     * Falls back to 0 when no answer is available.
     */
    public int getAntennaType() {
        Log.d(TAG, "getAntennaType : enter ");

        int iAntennatype = 0;

        if (mService != null) {
            try {
                iAntennatype = mService.getAntennaType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "getAntennaType: mService = NULL,do nothing");
        }

        Log.d(TAG, "getAntennaType FINISH");

        return iAntennatype;

    }

    /**
     * Forwards the 22 kHz setting as a plain int with no check here.
     */
    public void set22k(int fe_sec_22k) {
        OutlinedHelpers.log("set22k: fe_sec_22k = ", fe_sec_22k, TAG);
        if (mService != null) {
            try {
                mService.set22k(fe_sec_22k);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "set22k: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: set22k");

    }

    /**
     * Forwards the flag; getLnbVoltageStatus reads the current state back.
     */
    public void increasedLnbVoltage(boolean is_increased_lnb_voltage) {
        OutlinedHelpers.log("increasedLnbVoltage: is_increased_lnb_voltage = ", is_increased_lnb_voltage, TAG);
        if (mService != null) {
            try {
                mService.increasedLnbVoltage(is_increased_lnb_voltage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "increasedLnbVoltage: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: increasedLnbVoltage");

    }

    /**
     * Forwards the brightness value with no range check; this class offers no getter for it.
     */
    public void setVideoBrightness(int b) {
        OutlinedHelpers.log("setVideoBrightness: b = ", b, TAG);
        if (mService != null) {
            try {
                mService.setVideoBrightness(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoBrightness: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoBrightness");
    }

    /**
     * Forwards the contrast value unchanged; no getter exists in this class.
     */
    public void setVideoContrast(int c) {
        OutlinedHelpers.log("setVideoContrast: c = ", c, TAG);
        if (mService != null) {
            try {
                mService.setVideoContrast(c);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoContrast: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoContrast");

    }

    /**
     * Forwards the saturation value unchanged; no getter exists in this class.
     */
    public void setVideoSaturation(int s) {
        OutlinedHelpers.log("setVideoSaturation: s = ", s, TAG);
        if (mService != null) {
            try {
                mService.setVideoSaturation(s);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoSaturation: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoSaturation");

    }
    
    /**
     * Returns the service's string, or null when unavailable.
     */
    public String getCAVmxID(){
        Log.d(TAG, "getCAVmxID");
        String  str_vmx_id = null;
        if (mService != null) {
            try {
                 str_vmx_id = mService.getCAVmxID();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCAVmxID: mService = NULL,do nothing");
        }
        Log.d(TAG, "getCAVmxID FINISH");
        return str_vmx_id;
     }

    /**
     * Returns the address as a string, or null when unavailable; setCAServerAdrress sends address
     * and port together.
     */
    public String getCAServerIP() {
        Log.d(TAG, "getCAServerIP enter");
        String serverIp = null;
        if (mService != null) {
            try {
                serverIp = mService.getCAServerIP();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCAServerIP: mService = NULL,do nothing");
        }
        Log.d(TAG, "getCAServerIP FINISH");
        return serverIp;
    }

    /**
     * The port comes back as a string, not an int, and is null when unavailable.
     */
    public String getCAServerPort() {
        Log.d(TAG, "getCAServerPort enter");
        String serverPort = null;
        if (mService != null) {
            try {
                serverPort = mService.getCAServerPort();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCAServerPort: mService = NULL,do nothing");
        }
        Log.d(TAG, "getCAServerPort FINISH");
        return serverPort;
    }

    /**
     * Sends address and port together as strings; neither value is checked or logged here.
     */
    public void setCAServerAdrress(String ip, String port) {
        Log.d(TAG, "setCAServerAdrress enter");
        if (mService != null) {
            try {
                mService.setCAServerAdrress(ip, port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setCAServerAdrress: mService = NULL,do nothing");
        }
        Log.d(TAG, "setCAServerAdrress FINISH");
    }

    /**
     * The "not null" message is logged only after the remote call has returned without throwing.
     */
    public void openSafeViewCA() {
        Log.d(TAG, "openSafeViewCA");
        if (mService != null) {
            try {
                mService.openSafeViewCA();
                Log.d(TAG, "openSafeViewCA: mService not null");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "openSafeViewCA: mService = NULL,do nothing");
        }
        Log.d(TAG, "openSafeViewCA FINISH");
    }

    /**
     * Starts time shifting; the controls below (play, pause, resume, forward, backward, seek,
     * stop) all go through the same proxy and do nothing when it is null.
     */
    public void startTimeShifting() {
        Log.d(TAG, "startTimeShifting");
        if (mService != null) {
            try {
               mService.startTimeShifting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: startTimeShifting");
    }

    /**
     * Forwards the request; no state is kept on this side.
     */
    public void playTimeShifting(){   
        Log.d(TAG, "playTimeShifting");
        if (mService != null) {
            try {
               mService.playTimeShifting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "playTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: playTimeShifting");
    }
    
    /**
     * Forwards the pause; resumeTimeShifting sends the matching resume.
     */
    public void pauseTimeShifting(){
        Log.d(TAG, "pauseTimeShifting");
        if (mService != null) {
            try {
               mService.pauseTimeShifting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pauseTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: pauseTimeShifting");
        
    }
    
    /**
     * Forwards the resume; no state is tracked here, so it is sent even when nothing was paused.
     */
    public void resumeTimeShifting(){
        Log.d(TAG, "resumeTimeShifting");
        if (mService != null) {
            try {
               mService.resumeTimeShifting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "resumeTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: resumeTimeShifting");
    }    

    /**
     * Forwards the speed value as given; no range check happens here.
     */
    public void forwardTimeShifting(int speed) {
        OutlinedHelpers.log("forwardTimeShifting: speed = ", speed, TAG);
        if (mService != null) {
            try {
               mService.forwardTimeShifting(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "forwardTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: forwardTimeShifting");
    }

    /**
     * Forwards the speed value as given, the mirror of forwardTimeShifting.
     */
    public void backwardTimeShifting(int speed) {
        OutlinedHelpers.log("backwardTimeShifting: speed = ", speed, TAG);
        if (mService != null) {
            try {
               mService.backwardTimeShifting(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "backwardTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: backwardTimeShifting");
    }
   
    /**
     * The flag tells the service whether to return to the last channel after stopping.
     */
    public void stopTimeShifting(boolean play_last_channel){
        OutlinedHelpers.log("stopTimeShifting: playLastChannel = ", play_last_channel, TAG);
        if (mService != null) {
            try {
               mService.stopTimeShifting(play_last_channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "stopTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: stopTimeShifting");
        
    }

    /**
     * Same remote request as stopTimeShifting(true), with different log text.
     */
    public void stopTimeShifting(){
        Log.d(TAG, "stopTimeShifting");
        if (mService != null) {
            try {
               mService.stopTimeShifting(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "stopTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: stopTimeShifting");
    }
    
    /**
     * Forwards the flag; getUpdateSysTimeStatus reads it back.
     */
    public void setUpdateSysTimeStatus(boolean status) {
        OutlinedHelpers.log("setUpdateSysTimeStatus: status = ", status, TAG);
        if (mService != null) {
            try {
                mService.setUpdateSysTimeStatus(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setUpdateSysTimeStatus: mService = NULL");
        }
        Log.d(TAG, "FINISH: setUpdateSysTimeStatus");
        
    }
    
    /**
     * false covers both "no TDT yet" and a missing or failing service.
     */
    public boolean gotTDT() {
        Log.d(TAG, "gotTDT");
        boolean got = false;
        if (mService != null) {
            try {
               got = mService.gotTDT();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "gotTDT: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: gotTDT: got = ", got, TAG);
        return got;
    }
    
    /**
     * Falls back to false when no answer is available.
     */
    public boolean getUpdateSysTimeStatus() {
        Log.d(TAG, "getUpdateSysTimeStatus");
        boolean b = false;
        if (mService != null) {
            try {
                b = mService.getUpdateSysTimeStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getUpdateSysTimeStatus: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getUpdateSysTimeStatus: b = ", b, TAG);
        return b;
    }
    
    /**
     * Forwards the voltage setting as a plain int; getVoltage reads it back.
     */
    public void setvoltage(int fe_sec_voltage) {
        OutlinedHelpers.log("setvoltage: fe_sec_voltage = ", fe_sec_voltage, TAG);
        if (mService != null) {
            try {
                mService.setvoltage(fe_sec_voltage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setvoltage: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setvoltage");

    }

    /**
     * Starts from -1, so a missing service or failed call yields -1 rather than a value the
     * service might report.
     */
    public int getVoltage() {
        Log.d(TAG, "getVoltage ");
        int fe_sec_voltage = -1;

        if (mService != null) {
            try {
                fe_sec_voltage = mService.getVoltage();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getVoltage: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: getVoltage");
        return fe_sec_voltage;

    }

    /**
     * Sends the window to the service and, only if that call returns normally, caches it for the
     * getters below. A missing service or a RemoteException leaves the cached values as they were;
     * setVideoWindow(0, 0, 1920, 1080) followed by getVideo_width() gives 1920 only after a
     * successful call.
     */
    public void setVideoWindow(int x, int y, int w, int h) {
        Log.d(TAG, OutlinedHelpers.builder("setVideoWindow(x = ", x, " y = ", y, " w = ").append(w).append(" h = ").append(h).append(")").toString());
        if (mService != null) {
            try {
                mService.setVideoWindow(x, y, w, h);
                // The cache is updated inside the try, after the remote call, so a thrown
                // RemoteException skips these assignments.
                video_x = x;
                video_y = y;
                video_height = h;
                video_width = w;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoWindow: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoWindow");

    }

    /**
     * Reads the local cache without contacting the service; the same holds for the three getters
     * below.
     */
    public int getVideo_x() {
        return video_x;
    }

    public int getVideo_y() {
        return video_y;
    }

    public int getVideo_height() {
        return video_height;
    }

    public int getVideo_width() {
        return video_width;
    }

    /**
     * Forwards the flag unchanged; no state is kept on this side.
     */
    public void setVideoDisable(boolean disable) {
        OutlinedHelpers.log("setVideoDisable: disable = ", disable, TAG);
        if (mService != null) {
            try {
                mService.setVideoDisable(disable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoDisable: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoDisable");
    }

    /**
     * Forwards the sync flag unchanged.
     */
    public void setAVSync(boolean sync) {
        OutlinedHelpers.log("setAVSync: sync = ", sync, TAG);
        if (mService != null) {
            try {
                mService.setAVSync(sync);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setAVSync: mService = NULL");
        }
        Log.d(TAG, "FINISH: setAVSync");
    }

    /**
     * Also called by stopPlaying() as the first of its three steps.
     */
    public void enableVideoBlackout(boolean enable) {
        OutlinedHelpers.log("enableVideoBlackout: enable = ", enable, TAG);
        if (mService != null) {
            try {
                mService.enableVideoBlackout(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "enableVideoBlackout: mService = NULL");
        }
        Log.d(TAG, "FINISH: enableVideoBlackout");
    }

    /**
     * Forwards the output mode value unchanged.
     */
    public void setVideoOuputMode(int video_output_mode) {
        OutlinedHelpers.log("setVideoOuputMode:video_output_mode = ", video_output_mode, TAG);
        if (mService != null) {
            try {
                mService.setVideoOuputMode(video_output_mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVideoOuputMode: mService = NULL");
        }
        Log.d(TAG, "FINISH: setVideoOuputMode");

    }

    /**
     * Forwards the hold-screen flag; getSwitchChannelMode reads it back.
     */
    public void setSwitchChannelMode(boolean isHoldScreenMode) {
        OutlinedHelpers.log("setSwitchChannelMode: isHoldScreenMode =", isHoldScreenMode, TAG);
        if (mService != null) {
            try {
                mService.setSwitchChannelMode(isHoldScreenMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSwitchChannelMode: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: setSwitchChannelMode: isHoldScreenMode = ", isHoldScreenMode, TAG);

    }

    /**
     * Defaults to true, unlike the other boolean getters here, so a missing service reads as
     * hold-screen mode.
     */
    public boolean getSwitchChannelMode() {
        Log.d(TAG, "getSwitchChannelMode");
        boolean b = true;
        if (mService != null) {
            try {
                b = mService.getSwitchChannelMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSwitchChannelMode: mService = NULL");
        }
        Log.d(TAG, "FINISH: getSwitchChannelMode ");
        return b;
    }

    /**
     * Forwards the flag; getUpdateNameEnable reads it back.
     */
    public void setUpdateNameEnable(boolean enable) {
        OutlinedHelpers.log("setUpdateNameEnable enter enable:", enable, TAG);
        if (mService != null) {
            try {
                mService.setUpdateNameEnable(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setUpdateNameEnable: mService = NULL,do nothing");
        }
        Log.d(TAG, "setUpdateNameEnable FINISH");
    }

    /**
     * Falls back to false when no answer is available.
     */
    public boolean getUpdateNameEnable() {
        Log.d(TAG, "getUpdateNameEnable enter ");
        boolean enabel = false;
        if (mService != null) {
            try {
                enabel = mService.getUpdateNameEnable();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getUpdateNameEnable: mService = NULL,do nothing");
        }

        Log.d(TAG, "getUpdateNameEnable FINISH");
        return enabel;
    }

    /**
     * Sends the path string unchanged; getRecorderStorePath reads it back.
     */
    public void setRecorderStorePath(String strRecoderStorePath) {
        OutlinedHelpers.log("setRecorderStorePath: path = ", strRecoderStorePath, TAG);
        if (mService != null) {
            try {
                mService.setRecorderStorePath(strRecoderStorePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setRecorderStorePath: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setRecorderStorePath");
    }
    
    /**
     * Forwards the region string as given; getISO639_2Region reads it back.
     */
    public void setISO639_2Region(String region){
        OutlinedHelpers.log("setISO639_2Region, region = ", region, TAG);
        if (mService != null) {
            try {
                mService.setISO639_2Region(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setISO639_2Region: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setISO639_2Region");
    
    }
    
    /**
     * Returns null when the service is missing or throws.
     */
    public String getISO639_2Region(){
        Log.d(TAG, "getISO639_2Region");
        String name= null;
        if (mService != null) {
            try {
                 name = mService.getISO639_2Region();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getISO639_2Region: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: getISO639_2Region");
        return name;
    }
    
    /**
     * Forwards the sort mode; getOkListSortMode reads it back.
     */
    public void setOkListSortMode(int mode) {
        OutlinedHelpers.log("setOkListSortMode: mode=", mode, TAG);
        if (mService != null) {
            try {
                mService.setOkListSortMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setOkListSortMode: mService = NULL,do nothing");
        }
        Log.d(TAG, "setOkListSortMode FINISH");
    }

    /**
     * Falls back to 0 when no answer is available.
     */
    public int getOkListSortMode() {
        Log.d(TAG, "getOkListSortMode");
        int iSortMode = 0;
        if (mService != null) {
            try {
                iSortMode = mService.getOkListSortMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getOkListSortMode: mService = NULL,do nothing");
        }
        Log.d(TAG, "getOkListSortMode FINISH");
        return iSortMode;
    }

    /**
     * Sends the password string as given, with no length or content check on this side.
     */
    public void setLockPassword(String password) {
        // the password itself is not written to the log
        Log.d(TAG, "setLockPassword");
        if (mService != null) {
            try {
                mService.setLockPassword(password);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setLockPassword: mService = NULL");
        }
        Log.d(TAG, "FINISH: setLockPassword");
    }

    /**
     * Returns null when unavailable; the three getters below follow the same pattern and each logs
     * the value on success.
     */
    public String getGitVerInfo() {
        Log.d(TAG, "getGitVerInfo");
        String ver_info = null;
        if (mService != null) {
            try {
                ver_info = mService.getGitVerInfo();
                Log.d(TAG, "getGitVerInfo: ver_info :" + ver_info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getGitVerInfo: mService = NULL,do nothing");
        }
        Log.d(TAG, "getGitVerInfo FINISH");

        return ver_info;
    }

    /**
     * Returns null when unavailable and logs the value on success.
     */
    public String getGitBuildTimeInfo() {
        Log.d(TAG, "getGitBuildTimeInfo");
        String build_time = null;
        if (mService != null) {
            try {
                build_time = mService.getGitBuildTimeInfo();
                Log.d(TAG, "getGitBuildTimeInfo: build_time :" + build_time);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getGitBuildTimeInfo: mService = NULL,do nothing");
        }
        Log.d(TAG, "getGitBuildTimeInfo FINISH");

        return build_time;
    }

    /**
     * Returns null when unavailable and logs the value on success.
     */
    public String getGitBuildNameInfo() {
        Log.d(TAG, "getGitBuildNameInfo");
        String build_name = null;
        if (mService != null) {
            try {
                build_name = mService.getGitBuildNameInfo();
                Log.d(TAG, "getGitBuildNameInfo: build_name :" + build_name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getGitBuildNameInfo: mService = NULL,do nothing");
        }
        Log.d(TAG, "getGitBuildNameInfo FINISH");

        return build_name;
    }

    /**
     * Returns null when unavailable and logs the value on success.
     */
    public String getGitChanedTime() {
        Log.d(TAG, "getGitChanedTime");
        String chaned = null;
        if (mService != null) {
            try {
                chaned = mService.getGitChanedTime();
                Log.d(TAG, "getGitChanedTime: chaned :" + chaned);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getGitChanedTime: mService = NULL,do nothing");
        }
        Log.d(TAG, "getGitChanedTime FINISH");

        return chaned;
    }

    /**
     * A one-off clear request, separate from the clear-on-stop mode that stopPlaying() sets.
     */
    public void clearVideoBuffer() {
        Log.d(TAG, "clearVideoBuffer");
        if (mService != null) {
            try {
                mService.clearVideoBuffer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "clearVideoBuffer: mService = NULL");
        }
        Log.d(TAG, "FINISH: clearVideoBuffer ");
    }

    /**
     * Reads back what increasedLnbVoltage set; falls back to false when no answer is available.
     */
    public boolean getLnbVoltageStatus() {
        Log.d(TAG, "getLnbVoltageStatus");
        boolean is_increased = false;
        if (mService != null) {
            try {
                is_increased = mService.getLnbVoltageStatus();
                Log.d(TAG, "getLnbVoltageStatus():" + is_increased);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getLnbVoltageStatus: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: getLnbVoltageStatus");
        return is_increased;
    }

    /**
     * Unlike most wrappers it logs a failure line before the stack trace.
     */
    public void showOSD() {
        Log.d(TAG, "showOSD");
        if (mService != null) {
            try {
                mService.showOSD();
            } catch (RemoteException e) {
                Log.e(TAG, "showOSD: failure");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "showOSD: mService = NULL");
        }
        Log.d(TAG, "FINISH: showOSD");
    }

    /**
     * Forwards the request; nothing is cached on this side, so there is nothing local to clear.
     */
    public void clearCacheData() {
        Log.d(TAG, "clearCacheData");
        if (mService != null) {
            try {
                mService.clearCacheData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "clearCacheData: mService = NULL,do nothing");
        }
        Log.d(TAG, "clearCacheData FINISH");
    }

    /**
     * Forwards the version type; getVersionType reads it back.
     */
    public void setVersionType(int ver_type) {
        OutlinedHelpers.log("setVersionType: versionType = ", ver_type, TAG);
        if (mService != null) {
            try {
                mService.setVersionType(ver_type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setVersionType: mService = NULL");
        }
    }

    /**
     * Falls back to 0 when no answer is available.
     */
    public int getVersionType() {
        Log.d(TAG, "getVersionType ");
        int iVersionType = 0;
        if (mService != null) {
            try {
                iVersionType = mService.getVersionType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getVersionType: mService = NULL");
        }
        OutlinedHelpers.log("getVersionType: versionType = ", iVersionType, TAG);
        return iVersionType;

    }

    /**
     * Falls back to 0 when the service is missing or throws.
     */
    public int getTunerStatus() {
        Log.d(TAG, "getTunerStatus : enter ");
        int iTunerStatus = 0;
        if (mService != null) {
            try {
                iTunerStatus = mService.getTunerStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "getTunerStatus: mService = NULL,do nothing");
        }

        Log.d(TAG, "getTunerStatus FINISH");

        return iTunerStatus;

    }

    /**
     * Returns nothing itself; any result must come back through the object passed in, which is
     * left untouched when there is no service.
     */
    public void getUnicableSetting(DVBUnicableSetting unicableSetting) {
        Log.d(TAG, "getUnicableSetting");
        if (mService != null) {
            try {
                mService.getUnicableSetting(unicableSetting);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getUnicableSetting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: getUnicableSetting");
    }

    /**
     * Passes the caller's settings object to the service unchanged.
     */
    public void setUnicableSetting(DVBUnicableSetting unicableSetting) {
        Log.d(TAG, "setUnicableSetting");
        if (mService != null) {
            try {
                mService.setUnicableSetting(unicableSetting);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setUnicableSetting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setUnicableSetting");
    }

    /**
     * Forwards the command number and its parameter string unchanged; no check happens on this
     * side.
     */
    public void sendRotorCommand(int command, String para) {
        Log.d(TAG, "sendRotorCommand command: " + command + ", para: " + para);
        if (mService != null) {
            try {
                mService.sendRotorCommand(command, para);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "sendRotorCommand: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: sendRotorCommand");
    }

    /**
     * Forwards the reset; no rotor state is cached in this class.
     */
    public void resetRotorStatusCache() {
        Log.d(TAG, "resetRotorStatusCache client");
        if (mService != null) {
            try {
                mService.resetRotorStatusCache();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "resetRotorStatusCache: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: resetRotorStatusCache");
    }

    /**
     * Logs nothing except when the service is missing; as with getUnicableSetting, any result has
     * to come back through the object passed in.
     */
    public void getFrontendSignalInfo(DVBFrontendSignalInfo feSignalinfo) {
        if (mService != null) {
            try {
                mService.getFrontendSignalInfo(feSignalinfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getFrontendSignalInfo: mService = NULL,do nothing");
        }
    }

    /**
     * Forwards the slot number; ciCloseMenu closes the menu for the same slot.
     */
    public void ciEnterMenu(int slot) {
        OutlinedHelpers.log("ciEnterMenu slot = ", slot, TAG);
        if (mService != null) {
            try {
                mService.ciEnterMenu(slot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciEnterMenu: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciEnterMenu FINISH");
    }

    /**
     * Forwards the slot number unchanged.
     */
    public void ciCloseMenu(int slot) {
        OutlinedHelpers.log("ciCloseMenu slot = ", slot, TAG);
        if (mService != null) {
            try {
                mService.ciCloseMenu(slot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciCloseMenu: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciCloseMenu FINISH");
    }

    /**
     * Sends the reply text for the given slot; the text is logged in full.
     */
    public void ciInputMenu(int slot, String repleyStr) {
        Log.d(TAG, "ciInputMenu slot = " + slot + " cmd = " + repleyStr);
        if (mService != null) {
            try {
                mService.ciInputMenu(slot, repleyStr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciInputMenu: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciInputMenu FINISH");
    }

    /**
     * Sends the enquiry answer for the given slot; the answer is written to the log as entered.
     */
    public void ciInputEnq(int slot, String repleyStr) {
        Log.d(TAG, "ciInputEnq slot = " + slot + " cmd = " + repleyStr);
        if (mService != null) {
            try {
                mService.ciInputEnq(slot, repleyStr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciInputEnq: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciInputEnq FINISH");
    }

    /**
     * Forwards the slot number unchanged.
     */
    public void ciSetPassthrough(int slot) {
        OutlinedHelpers.log("ciSetPassthrough slot = ", slot, TAG);
        if (mService != null) {
            try {
                mService.ciSetPassthrough(slot);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciSetPassthrough: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciSetPassthrough FINISH");
    }
    
    /**
     * Returns null when unavailable and logs the name on success.
     */
    public String ciGetSlotName(int slot) {
        OutlinedHelpers.log("ciGetSlotName slot = ", slot, TAG);
        String strSlotName = null;
        if (mService != null) {
            try {
                strSlotName = mService.ciGetSlotName(slot);
                Log.i(TAG, "ciGetSlotName slot name = " + strSlotName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "ciGetSlotName: mService = NULL,do nothing");
        }
        Log.d(TAG, "ciGetSlotName FINISH");
        return strSlotName;
    }

    /**
     * Falls back to false when the service is missing or throws.
     */
    public boolean dscOpen() {
        Log.d(TAG, "dscOpen enter ");
        boolean bReturnValue = false;
        if (mService != null) {
            try {
                bReturnValue = mService.dscOpen();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "dscOpen: mService = NULL,do nothing");
        }

        Log.d(TAG, "dscOpen FINISH");
        return bReturnValue;
    }

    /**
     * Falls back to false when no answer is available.
     */
    public boolean dscClose() {
        Log.d(TAG, "dscSetKey enter ");
        boolean bReturnValue = false;
        if (mService != null) {
            try {
                bReturnValue = mService.dscClose();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "dscClose: mService = NULL,do nothing");
        }

        Log.d(TAG, "dscClose FINISH");

        return bReturnValue;

    }

    /**
     * Reading key.length throws NullPointerException for a null key before the service is checked;
     * otherwise it returns the service's answer, or false when unavailable.
     */
    public boolean dscSetKey(byte[] key) {
        boolean bReturnValue = false;

        // the key itself is not written to the log
        Log.d(TAG, "dscSetKey enter key length = " + key.length);
        if (mService != null) {
            try {
                bReturnValue = mService.dscSetKey(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "dscSetKey: mService = NULL,do nothing");
        }

        Log.d(TAG, "dscSetKey FINISH");

        return bReturnValue;

    }

    /**
     * A null key throws NullPointerException at the length lookup; para and oddeven are forwarded
     * unchanged.
     */
    public void dscSetPara(int para, int oddeven, byte[] key) {
        // the key itself is not written to the log
        Log.d(TAG, "dscSetPara enter key length = " + key.length);
        if (mService != null) {
            try {
                mService.dscSetPara(para, oddeven, key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "dscSetPara: mService = NULL,do nothing");
        }

        Log.d(TAG, "dscSetPara FINISH");

    }

    /**
     * Falls back to false when the service is missing or throws.
     */
    public boolean dscSetPids(int vpid, int apid) {
        Log.d(TAG, "dscSetPids enter vpid = " + vpid + " apid = " + apid);

        boolean bReturnValue = false;
        if (mService != null) {
            try {
                bReturnValue = mService.dscSetPids(vpid, apid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "dscSetPids: mService = NULL,do nothing");
        }

        Log.d(TAG, "dscSetPids FINISH");

        return bReturnValue;
    }

    /**
     * Falls back to an empty string rather than null, so callers get a non-null value unless the
     * service itself returns null; the two getters below do the same.
     */
    public String ciPlusGetGitVer() {
        Log.d(TAG, "ciPlusGetGitVer enter ");
        String strReturnValue = "";
        if (mService != null) {
            try {
                strReturnValue = mService.ciPlusGetGitVer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "ciPlusGetGitVer: mService = NULL,do nothing");
        }

        Log.d(TAG, "ciPlusGetGitVer FINISH");

        return strReturnValue;
    }

    /**
     * Empty-string fallback, as in ciPlusGetGitVer.
     */
    public String ciPlusGetGitBuildTime() {
        Log.d(TAG, "ciPlusGetGitBuildTime enter ");
        String strReturnValue = "";
        if (mService != null) {
            try {
                strReturnValue = mService.ciPlusGetGitBuildTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "ciPlusGetGitBuildTime: mService = NULL,do nothing");
        }

        Log.d(TAG, "ciPlusGetGitBuildTime FINISH");

        return strReturnValue;
    }

    /**
     * Empty-string fallback, as in ciPlusGetGitVer.
     */
    public String ciPlusGetGitChangeTime() {
        Log.d(TAG, "ciPlusGetGitChangeTime enter ");
        String strReturnValue = "";
        if (mService != null) {
            try {
                strReturnValue = mService.ciPlusGetGitChangeTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "ciPlusGetGitChangeTime: mService = NULL,do nothing");
        }

        Log.d(TAG, "ciPlusGetGitChangeTime FINISH");

        return strReturnValue;
    }

    /**
     * Wraps the string in a TVConfigValue and goes through the TVConfigValue overload, so all
     * three setConfig forms reach the service by the same path.
     */
    public void setConfig(String key, String value) {
        Log.d(TAG, "setConfig1: ( name = " + key + " value = " + value + ")");

        setConfig(key, new TVConfigValue(value));

    }

    /**
     * Wraps the boolean in a TVConfigValue and delegates like the string form.
     */
    public void setConfig(String key, boolean value) {
        Log.d(TAG, "setConfig2: ( name = " + key + " value = " + value + ")");

        setConfig(key, new TVConfigValue(value));

    }

    /**
     * The single overload that talks to the service; the string and boolean forms both end here.
     */
    public void setConfig(String key, TVConfigValue value) {
        Log.d(TAG, "setConfig3: ( name = " + key + " value = " + value + ")");

        if (mService != null) {
            try {
                mService.setConfig(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setConfig: mService = NULL,do nothing");

        }

    }

    /**
     * Returns the service's value directly from inside the try; null when there is no service,
     * when the call throws, or when the service itself returns null.
     */
    public TVConfigValue getConfig(String key) {
        OutlinedHelpers.log("getConfig: name = ", key, TAG);

        if (mService != null) {
            try {
                return mService.getConfig(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getConfig: mService = NULL,do nothing");

        }
        return null;

    }

    /**
     * Returns nothing itself; any result has to come through the object passed in, untouched when
     * the service is missing.
     */
    public void getTimeShiftingInfo(DVBTimeShiftingInfo timeshiftinginfo){
        Log.d(TAG, "getTimeShiftingInfo");
        if (mService != null) {
            try {
                mService.getTimeShiftingInfo(timeshiftinginfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getTimeShiftingInfo: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: getTimeShiftingInfo");

    }

    /**
     * Forwards all seven ints unchanged; on a RemoteException it logs a failure line before the
     * stack trace.
     */
    public void modifyTimer(int timer_id, int event_timer_id, int start, int duration, int mode, int week_sel, int event_id){
        StringBuilder builder = OutlinedHelpers.builder("modifyTimer: ( db_timer_id = ", timer_id, " timer_type = ", event_timer_id, " start = ");
        OutlinedHelpers.append(builder, start, " duration = ", duration, " repeat = ");
        OutlinedHelpers.append(builder, mode, " week_days = ", week_sel, " db_Id = ");
        OutlinedHelpers.log(builder, event_id, ")", TAG);
        if (mService != null) {
            try {
               mService.modifyTimer(timer_id, event_timer_id, start, duration, mode, week_sel, event_id);
            } catch (RemoteException e) {
                Log.e(TAG,"modifyTimer failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "modifyTimer: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: modifyTimer");
    }

    /**
     * Forwards the five values unchanged; addServiceTimer below takes a service id in the last
     * slot instead of an event id.
     */
    public void addEventTimer(int start, int duration, int clock_mode, int week_sel, int event_id) {
        StringBuilder builder = OutlinedHelpers.builder("addEventTimer: (start = ", start, " duration = ", duration, " repeat = ");
        OutlinedHelpers.append(builder, clock_mode, " weekdays = ", week_sel, " event_id = ");
        OutlinedHelpers.log(builder, event_id, ")", TAG);
        if (mService != null) {
            try {
               mService.addEventTimer(start, duration, clock_mode, week_sel, event_id);
            } catch (RemoteException e) {
                Log.e(TAG,"addEventTimer failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "addEventTimer: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: addEventTimer");
    }

    /**
     * Same shape as addEventTimer, with a service id as the last argument.
     */
    public void addServiceTimer(int start, int duration, int clock_mode, int week_sel, int service_id) {
        StringBuilder builder = OutlinedHelpers.builder("addServiceTimer: ( start = ", start, " duration = ", duration, " repeat = ");
        OutlinedHelpers.append(builder, clock_mode, " week_days = ", week_sel, " service_id = ");
        OutlinedHelpers.log(builder, service_id, ")", TAG);
        if (mService != null) {
            try {
               mService.addServiceTimer(start, duration, clock_mode, week_sel, service_id);
            } catch (RemoteException e) {
                Log.e(TAG,"addServiceTimer failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "addServiceTimer: mService = NULL,do nothing");
        }
        
        Log.d(TAG, "FINISH: addServiceTimer");
    }
    
    /**
     * Forwards the id; a failure is logged with its own message before the stack trace.
     */
    public void deleteTimer(int timer_id) {
        OutlinedHelpers.log("deleteTimer: ( db_timer_id = ", timer_id, ")", TAG);
        if (mService != null) {
            try {
               mService.deleteTimer(timer_id);
            } catch (RemoteException e) {
                Log.e(TAG,"deleteTimer failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "deleteTimer: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: deleteTimer");
    }

    /**
     * Falls back to false when the service is missing or throws.
     */
    public boolean timerCancelRecord(int timer_id){
        Log.d(TAG, "timerCancelRecord");
        boolean bReturnValue=false;
        if (mService != null) {
            try {
                bReturnValue = mService.timerCancelRecord(timer_id);
            } catch (RemoteException e) {
                Log.d(TAG,"timerCancelRecord failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "timerCancelRecord: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: timerCancelRecord: bReturnValue = ", bReturnValue, TAG);
        return bReturnValue;
    }

    /**
     * Returns the service's answer straight from inside the try; -1 when there is no service or
     * the call fails.
     */
    public int timerGetCollision(int db_timer_id, int start, int duration, int mode, int week_sel, int time_mode, int chan_id) {
        StringBuilder builder = OutlinedHelpers.builder("timerGetCollision:(timer_id = ", db_timer_id, " start = ", start, " duration = ");
        OutlinedHelpers.append(builder, duration, " repeat = ", mode, " weekdays = ");
        OutlinedHelpers.append(builder, week_sel, " tmr_mode = ", time_mode, " db_srv_id = ");
        OutlinedHelpers.log(builder, chan_id, ")", TAG);
        if (mService != null) {
            try {
                return mService.timerGetCollision(db_timer_id, start, duration, mode, week_sel, time_mode, chan_id);
            } catch (RemoteException e) {
                Log.d(TAG,"timerGetCollision failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "timerGetCollision: mService = NULL,do nothing");
        }
        return -1;
    }
    
    /**
     * Falls back to false when no answer is available.
     */
    public boolean timerStopPlay() {
        Log.d(TAG, "timerStopPlay");
        boolean bReturnValue=false;
        if (mService != null) {
            try {
                bReturnValue = mService.timerStopPlay();
            } catch (RemoteException e) {
                Log.d(TAG,"timerStopPlay failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "timerStopPlay: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: timerStopPlay: bReturnValue = ", bReturnValue, TAG);
        return bReturnValue;
    }

    /**
     * Sends null as the satellite parameter, so this is the three-argument form without satellite
     * data.
     */
    public void setFrontendPara(int feid, DVBFrontEndPara para) {
        Log.d(TAG, "setFrontendPara");
        if (mService != null) {
            try {
                mService.setFrontendPara(feid,null,para);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setFrontendPara: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setFrontendPara");
    }

    /**
     * Forwards both parameter objects unchanged; satpara may be null, as the two-argument form
     * shows.
     */
    public void setFrontendPara(int feid, DVBSatelliteParameter satpara, DVBFrontEndPara para) {
        Log.d(TAG, "setFrontendPara2");
        if (mService != null) {
            try {
                mService.setFrontendPara(feid,satpara,para);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setFrontendPara: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setFrontendPara2");
    }
    
    /**
     * Falls back to false when the service is missing or throws.
     */
    public boolean timerModifyCurrentDuration(int start) {
        Log.d(TAG, "timerModifyCurrentDuration");
        boolean bReturnValue=false;
        if (mService != null) {
            try {
                bReturnValue = mService.timerModifyCurrentDuration(start);
            } catch (RemoteException e) {
                Log.d(TAG,"timerModifyCurrentDuration failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "timerModifyCurrentDuration: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: timerModifyCurrentDuration: bReturnValue = ", bReturnValue, TAG);
        return bReturnValue;
    }
    
    /**
     * Starts from -1, so a missing service or failed call yields -1.
     */
    public int timerGetCurrentTotalDuration() {
        Log.d(TAG, "timerGetCurrentTotalDuration");
        int bReturnValue = -1;
        if (mService != null) {
            try {
                bReturnValue = mService.timerGetCurrentTotalDuration();
            } catch (RemoteException e) {
                Log.d(TAG,"timerGetCurrentTotalDuration failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "timerGetCurrentTotalDuration: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: timerGetCurrentTotalDuration: bReturnValue = ", bReturnValue, TAG);
        return bReturnValue;
        
    }

    /**
     * Forwards the region index; getFirstPrioritySubtitleRegion reads it back.
     */
    public void setFirstPrioritySubtitleRegion(int idx){
        OutlinedHelpers.log("setFirstPrioritySubtitleRegion, index ", idx, TAG);
        if (mService != null) {
            try {
                mService.setFirstPrioritySubtitleRegion(idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setFirstPrioritySubtitleRegion: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setFirstPrioritySubtitleRegion");
        
    }
    /**
     * Forwards the region index for the second priority; the getter below reads it back.
     */
    public void setSencondPrioritySubtitleRegion(int idx){
        OutlinedHelpers.log("setSencondPrioritySubtitleRegion, index ", idx, TAG);
        if (mService != null) {
            try {
                mService.setSencondPrioritySubtitleRegion(idx);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSencondPrioritySubtitleRegion: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setSencondPrioritySubtitleRegion");
        
    }         
	 
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getFirstPrioritySubtitleRegion() {
        Log.d(TAG, "getFirstPrioritySubtitleRegion");
        int iSubRegion = 0;
        if (mService != null) {
            try {
                iSubRegion = mService.getFirstPrioritySubtitleRegion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSubtitleRegion: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getSubtitleRegion: iSubRegion = ", iSubRegion, TAG);
        return iSubRegion;
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getSencondPrioritySubtitleRegion() {
        Log.d(TAG, "getSencondPrioritySubtitleRegion");
        int iSubRegion = 0;
        if (mService != null) {
            try {
                iSubRegion = mService.getSencondPrioritySubtitleRegion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSencondPrioritySubtitleRegion: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getSencondPrioritySubtitleRegion: iSubRegion = ", iSubRegion, TAG);
        return iSubRegion;
    }
	 
    /**
     * Forwards the index; both the index and the language name can be read back by the getters
     * below.
     */
    public void setFirstPriorityAudioLanguage(int aud_index) {
        OutlinedHelpers.log("setFirstPriorityAudioLanguage aud_index:", aud_index, TAG);
        if (mService != null) {
            try {
                mService.setFirstPriorityAudioLanguage(aud_index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setFirstPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: setFirstPriorityAudioLanguage: aud_index = ", aud_index, TAG);
    }
    
    /**
     * Forwards the index for the second priority.
     */
    public void setSencondPriorityAudioLanguage(int aud_index) {
        OutlinedHelpers.log("setSencondPriorityAudioLanguage aud_index:", aud_index, TAG);
        if (mService != null) {
            try {
                mService.setSencondPriorityAudioLanguage(aud_index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setSencondPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: setSencondPriorityAudioLanguage: aud_index = ", aud_index, TAG);
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getFirstPriorityAudioLanguageIndex() {
        Log.d(TAG, "getFirstPriorityAudioLanguageIndex");
        int index = 0;
        if (mService != null) {
            try {
                index = mService.getFirstPriorityAudioLanguageIndex();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getFirstPriorityAudioLanguageIndex: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getFirstPriorityAudioLanguageIndex:index = ", index, TAG);
        return index;
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getSencondPriorityAudioLanguageIndex() {
        Log.d(TAG, "getSencondPriorityAudioLanguageIndex");
        int index = 0;
        if (mService != null) {
            try {
                index = mService.getSencondPriorityAudioLanguageIndex();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSencondPriorityAudioLanguageIndex: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getSencondPriorityAudioLanguageIndex:index = ", index, TAG);
        return index;
    }
    
    /**
     * Returns the language as a string, or null when unavailable.
     */
    public String getFirstPriorityAudioLanguage() {
        Log.d(TAG, "getFirstPriorityAudioLanguage");
        String language = null;
        if (mService != null) {
            try {
                language = mService.getFirstPriorityAudioLanguage();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getFirstPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getFirstPriorityAudioLanguage:", language, TAG);
        return language;
    }
    
    /**
     * Returns null when the service is missing or throws.
     */
    public String getSencondPriorityAudioLanguage() {
        Log.d(TAG, "getSencondPriorityAudioLanguage");
        String language = null;
        if (mService != null) {
            try {
                language = mService.getSencondPriorityAudioLanguage();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getSencondPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getSencondPriorityAudioLanguage:", language, TAG);
        return language;
    }

    /**
     * Returns null when unavailable.
     */
    public String getCurrentPriorityAudioLanguage() {
        Log.d(TAG, "getCurrentPriorityAudioLanguage");
        String priorityAudioLanguage = null;
        if (mService != null) {
            try {
                priorityAudioLanguage = mService.getCurrentPriorityAudioLanguage();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getCurrentPriorityAudioLanguage: priorityAudioLanguage = ", priorityAudioLanguage, TAG);
        return priorityAudioLanguage;
    }

    /**
     * Returns all priority languages as one string, or null when unavailable.
     */
    public String getPriorityAudioLanguages() {
        Log.d(TAG, "getPriorityAudioLanguages");
        String priorityAudioLanguage = null;
        if (mService != null) {
            try {
                priorityAudioLanguage = mService.getPriorityAudioLanguages();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getPriorityAudioLanguages: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getPriorityAudioLanguages: priorityAudioLanguages = ", priorityAudioLanguage, TAG);
        return priorityAudioLanguage;
    }
    
    /**
     * Forwards the index unchanged.
     */
    public void switchPriorityAudioLanguage(int aud_index) {
        OutlinedHelpers.log("switchPriorityAudioLanguage aud_index:", aud_index, TAG);
        if (mService != null) {
            try {
                mService.switchPriorityAudioLanguage(aud_index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "switchPriorityAudioLanguage: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: switchPriorityAudioLanguage: aud_index = ", aud_index, TAG);
    }

    /**
     * Forwards the flag unchanged.
     */
    public void setDvbMode(boolean isDvbMode) {
        OutlinedHelpers.log("setDvbMode: isDvbMode = ", isDvbMode, TAG);
        if (mService != null) {
            try {
               mService.setDvbMode(isDvbMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setDvbMode: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: setDvbMode");
    }
    
    /**
     * Falls back to 0 when no answer is available.
     */
    public int getSrvSrcByDVBType() {
        Log.d(TAG, "getDvbType");
        int type = 0;
        if (mService != null) {
            try {
               type = mService.getSrvSrcByDVBType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getDvbType: mService = NULL");
        }
        OutlinedHelpers.log("FINISH: getDvbType: type =", type, TAG);
        return type;
    }

    /**
     * Falls back to 0; on success the value is logged twice.
     */
    public int getTeletextRegionID() {
        Log.d(TAG, "getTeletextRegionID");
        int iTeletextRegionID = 0;
        if (mService != null) {
            try {
                iTeletextRegionID = mService.getTeletextRegionID();
                Log.d(TAG, "getTeletextRegionID: iTeletextRegionID = " + iTeletextRegionID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getTeletextRegionID: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getTeletextRegionID: iTeletextRegionID = ", iTeletextRegionID, TAG);
        return iTeletextRegionID;
    }

    /**
     * false covers both "not scrambled" and no answer from the service.
     */
    public boolean isAVScrambled(){
        Log.d(TAG, "isAVScrambled");
        boolean bAvScrambled=false;
        if (mService != null) {
            try {
                bAvScrambled = mService.isAVScrambled();
                Log.d(TAG, "isAVScrambled: bAvScrambled = "+bAvScrambled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isAVScrambled: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: isAVScrambled: bAvScrambled = ", bAvScrambled, TAG);
        return bAvScrambled;            
    }

    /**
     * Local constant; works without a connection, unlike getDvbServiceInterfaceVersion.
     */
    public int getInterfaceVersion() {
        return INTERFACE_VERSION;
    }

    /**
     * Local constant; works without a connection, unlike getDvbServiceVersionNo.
     */
    public String getVersionNo() {
        return DVBCLIENT_VERSION;
    }

    /**
     * Asks the service for its interface number; 0 when there is no service or the call fails.
     */
    public int getDvbServiceInterfaceVersion() {

        Log.d(TAG, "getDvbServiceInterfaceVersion ");
        int iDvbServiceInterfaceVersion = 0;

        if (mService != null) {
            try {
                iDvbServiceInterfaceVersion = mService.getInterfaceVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getDvbServiceInterfaceVersion: mService = NULL");
        }
        OutlinedHelpers.log("getDvbServiceInterfaceVersion: iDvbServiceInterfaceVersion = ", iDvbServiceInterfaceVersion, TAG);
        return iDvbServiceInterfaceVersion;
    }
    /**
     * Asks the service for its version string; null when unavailable.
     */
    public String getDvbServiceVersionNo() {

        Log.d(TAG, "getDvbServiceVersionNo ");
        String versionNo = null;

        if (mService != null) {
            try {
                versionNo = mService.getVersionNo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getDvbServiceVersionNo: mService = NULL");
        }
        
        OutlinedHelpers.log("getDvbServiceVersionNo: versionNo = ", versionNo, TAG);
        return versionNo;
    }

    /**
     * onConnected is called from onServiceConnected after callback registration, on the thread
     * that delivers ServiceConnection callbacks; onEvent is called from mCallback once per event,
     * on the binder thread that received it.
     */
    public interface OnEventListener {
        public void onConnected(DVBClient client);

        public void onEvent(DVBClient client, DVBEvent event);
    }

    /**
     * Read when the connection arrives and on every event; null sends events to the local onEvent,
     * which only logs them.
     */
    protected OnEventListener mOnEventListener;

    /**
     * Should be set before connect(): if the connection arrives first, onConnected goes unreported
     * and a later listener gets only subsequent events.
     */
    public void setEventListener(OnEventListener listener) {
        Log.d(TAG, "setEventListener");
        mOnEventListener = listener;
    }

    /**
     * Fallback for events when no listener is set; it only logs the event's fields. It is public
     * and not final, so a subclass can override it to handle events without a listener.
     */
    public void onEvent(DVBEvent evt) {
        StringBuilder builder = new StringBuilder("onEvent: event.type = ");
        builder.append(evt.type);
        builder.append("event.msg = ");
        builder.append(evt.msg);
        builder.append("event.value = ");
        OutlinedHelpers.log(builder, evt.value, TAG);
    }

    /**
     * Receives the binder from the system after connect(); it is the only place mService becomes
     * non-null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the IDVBService proxy that all forwarding methods use.
            mService = IDVBService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected: " + Thread.currentThread().getName());
            try {
                StringBuilder builder = new StringBuilder();
                // The callback is registered before the listener is told, so events can flow once
                // onConnected runs; if registration throws, the exception is dropped and
                // onConnected still follows.
                mService.registerCallback(mCallback);
                builder.append("register : ");
                builder.append(mCallback);
                Log.d(TAG, builder.toString());
            } catch (RemoteException e) {

            }
            if (mOnEventListener != null) {
                mOnEventListener.onConnected(DVBClient.this);
            } else {
                Log.d(TAG, "onServiceConnected: mOnEventListener = null");
            }
            Log.d(TAG, "FINISH: onServiceConnected");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * One stub per client instance; disconnect() unregisters this same object.
     */
    private IDVBServiceCallback mCallback = new IDVBServiceCallback.Stub() {

        @Override
        public void onEvt(DVBEvent evt) {
            if (mOnEventListener != null) {
                mOnEventListener.onEvent(DVBClient.this, evt);
            } else {
                onEvent(evt);
            }
        }

    };

    /**
     * Starts from -1, so a missing service or failed call yields -1.
     */
    public int preloadDBFromSatInfo(List<DVBSatInfo> satInfo) {
        Log.d(TAG, "preloadDBFromSatInfo");
        int iReturnValue = -1;
        if (mService != null) {
            try {
                iReturnValue = mService.preloadDBFromSatInfo(satInfo);
            } catch (RemoteException e) {
				e.printStackTrace();
            }
        } else {
            Log.e(TAG, "preloadDBFromSatInfo: mService = NULL,do nothing");
        }
        Log.d(TAG, "preloadDBFromSatInfo FINISH");
        return iReturnValue;
    }

    /**
     * Starts from -1 and logs the result either way.
     */
    public int recBookGetCollision(int db_rec_id, int start, int duration, int mode, int week_sel, int time_mode, int chan_id){
        StringBuilder builder = OutlinedHelpers.builder("recBookGetCollision:(db_rec_id = ", db_rec_id, " start = ", start, " duration = ");
        OutlinedHelpers.append(builder, duration, " repeat = ", mode, " weekdays = ");
        OutlinedHelpers.append(builder, week_sel, " tmr_mode = ", time_mode, " db_srv_id = ");
        OutlinedHelpers.log(builder, chan_id, ")", TAG);
        int collisionId = -1;
        if (mService != null) {
            try {
               collisionId = mService.recBookGetCollision(db_rec_id, start, duration, mode, week_sel, time_mode, chan_id);
            } catch (RemoteException e) {
                Log.d(TAG,"recBookGetCollision failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recBookGetCollision: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("recBookGetCollision: collision_db_id = ", collisionId, TAG);
        return collisionId;
    }

    /**
     * Same as the six-argument form with isAutoSplitMode false.
     */
    public void recordByServiceID(int service_id, int start, int duration, int Repeat, int week_sel)
    {
    	OutlinedHelpers.log(OutlinedHelpers.builder("recordByServiceID: (service_id = ", service_id, " start = ", start, " duration = "), duration, ")", TAG);
    	if (mService != null) {
            try {
               mService.recordByServiceID(service_id,start,duration,Repeat,week_sel, false);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordByServiceID failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recordByServiceID: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordByServiceID");
    }

    /**
     * Full form; the five-argument overload above fills in false for the last flag.
     */
    public void recordByServiceID(int service_id, int start, int duration, int Repeat, int week_sel, boolean isAutoSplitMode)
    {
    	OutlinedHelpers.log(OutlinedHelpers.builder("recordByServiceID: (service_id = ", service_id, " start = ", start, " duration = "), duration, ")", TAG);
    	if (mService != null) {
            try {
               mService.recordByServiceID(service_id,start,duration,Repeat,week_sel, isAutoSplitMode);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordByServiceID failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recordByServiceID: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordByServiceID");
    }    

    /**
     * Forwards all seven values; the duration is sent but not logged.
     */
    public void recordModify(int rec_id, int rec_type, int db_id, int start, int duration, int Repeat, int week_sel)
    {
        StringBuilder builder = OutlinedHelpers.builder("recordModify: ( db_rec_id = ", rec_id, " rec_type = ", rec_type, " db_id = ");
        OutlinedHelpers.append(builder, db_id, " start = ", start, " repeat = ");
        builder.append(Repeat);
        builder.append(" weekdays = ");
        builder.append(week_sel);
        builder.append(")");
        Log.d(TAG,builder.toString());
    	if (mService != null) {
            try {
               mService.recordModify(rec_id, rec_type, db_id, start, duration, Repeat, week_sel);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordModify failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recordModify: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordModify");
    }

    /**
     * Only the event id is logged; on a RemoteException just a short message is logged.
     */
    public void recordByEventID(int event_id, int service_id, int eventTime)
    {
        OutlinedHelpers.log("recordByEventID: db_evt_id = ", event_id, TAG);
    	if (mService != null) {
            try {
               mService.recordByEventID(event_id, service_id, eventTime);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordByEventID failed");
            }
        } else {
            Log.e(TAG, "recordByEventID: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordByEventID");
    }
    
    /**
     * Forwards the stop request; no recording state is tracked on this side.
     */
    public void stopRecording()
    {
    	Log.d(TAG,"stopRecording");
    	if (mService != null) {
             try {
                mService.stopRecording();
             } catch (RemoteException e) {
                 e.printStackTrace();
             }
         } else {
             Log.e(TAG, "stopRecording: mService = NULL,do nothing");
         }

         Log.d(TAG, "FINISH: stopRecording");
    }

    /**
     * Forwards the id, duration and split flag unchanged; only id and duration are logged.
     */
    public void recordPlaying( int service_id, int duration, boolean isAutoSplitRecord)
    {
    	Log.d(TAG,"recordPlaying: (service_id = " + service_id + " duration = " + duration + ")");
    	if (mService != null) {
            try {
               mService.recordPlaying(service_id, duration, isAutoSplitRecord);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordPlaying failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recordPlaying: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordPlaying");
    }
    
    /**
     * On a RemoteException only a short message is logged.
     */
    public void recordDel(int id){
    	OutlinedHelpers.log("recordDel: db_rec_id = ", id, TAG);
    	if (mService != null) {
             try {
                mService.recordDel(id);
             } catch (RemoteException e) {
             	Log.d(TAG,"recordDel failed");
             }
         } else {
             Log.e(TAG, "recordDel: mService = NULL,do nothing");
         }

         Log.d(TAG, "FINISH: recordDel");
    }

    /**
     * Forwards the id; a failure logs a message and the stack trace.
     */
    public void recordCancel(int id){
    	OutlinedHelpers.log("recordCancel: db_rec_id = ", id, TAG);
    	if (mService != null) {
            try {
               mService.recordCancel(id);
            } catch (RemoteException e) {
            	Log.d(TAG,"recordCancel failed");
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "recordCancel: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: recordCancel");
    }

    /**
     * Falls back to 0 when the service is missing or throws.
     */
    public int getRecordDuration() {
        Log.d(TAG, "getRecordDuration");
        int iCurRecDuration = 0;
        if (mService != null) {
            try {
                iCurRecDuration = mService.getRecordDuration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getRecordDuration: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getRecordDuration: iCurRecDuration = ", iCurRecDuration, TAG);
        return iCurRecDuration;
    }

    /**
     * Starts from -1, so a missing service or failed call yields -1.
     */
    public int getCurrentRecordTotalDuration() {
        Log.d(TAG, "getCurrentRecordTotalDuration");
        int iDuration = -1;
        if (mService != null) {
            try {
                iDuration = mService.getCurrentRecordTotalDuration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentRecordTotalDuration: mService = NULL,do nothing");
        }
        OutlinedHelpers.log("FINISH: getCurrentRecordTotalDuration: iDuration = ", iDuration, TAG);
        return iDuration;
    }

    /**
     * Forwards the new duration; getCurrentRecordTotalDuration reads the total back.
     */
    public void modifyCurrentRecordDuration(int duration) {
        Log.d(TAG, "modifyCurrentRecordDuration");
        if (mService != null) {
            try {
                mService.modifyCurrentRecordDuration(duration);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "modifyCurrentRecordDuration: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: modifyCurrentRecordDuration");
    }
    
    /**
     * Forwards the id array as given, with no check on this side.
     */
    public void registerEPGNotifyServices(int[] service_ids){
        Log.d(TAG, "registerEPGNotifyServices");
        if (mService != null) {
            try {
				mService.registerEPGNotifyServices(service_ids);
			} catch (RemoteException e) {
              e.printStackTrace();
            }
        } else {
            Log.e(TAG, "registerEPGNotifyServices: mService = NULL,do nothing");

        }
        Log.d(TAG, "FINISH: registerEPGNotifyServices");
    
    }

    /**
     * Forwards the colour value; disable_color_key sends the matching off request.
     */
    public void enable_color_key(int color) {
        OutlinedHelpers.log("enable_color_key: color = ", color, TAG);
        if (mService != null) {
            try {
                mService.enable_color_key(color);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "enable_color_key: mService = NULL");
        }
        Log.d(TAG, "FINISH: enable_color_key");
    }

    /**
     * Forwards the off request; no colour is kept locally.
     */
    public void disable_color_key() {
        Log.d(TAG, "disable_color_key");
        if (mService != null) {
            try {
                mService.disable_color_key();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "disable_color_key: mService = NULL");
        }
        Log.d(TAG, "FINISH: disable_color_key");
    }

    /**
     * Falls back to 0 when no answer is available.
     */
    public int getCurrentServiceNumber() {
        Log.d(TAG, "getCurrentServiceNumber");
        int sq = 0;
        if (mService != null) {
            try {
               sq = mService.getCurrentServiceNumber();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentServiceNumber: mService = NULL");
        }
        OutlinedHelpers.log("getCurrentServiceNumber: sn = ", sq, TAG);
        return sq;
    }
 
	/**
	 * Falls back to 0 when no answer is available.
	 */
	public int getCurrentServiceID(){

		Log.d(TAG, "getCurrentServiceID");
        int id = 0;
        if (mService != null) {
            try {
               id = mService.getCurrentServiceID();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "getCurrentServiceID: mService = NULL");
        }
        OutlinedHelpers.log("getCurrentServiceID: id = ", id, TAG);
        return id;
	}

    /**
     * Starts from -1, so a missing service or failed call yields -1.
     */
    public int requestService(int service_id) {
        OutlinedHelpers.log("requestService : service_id = ", service_id, TAG);
        int result = -1;
        if (mService != null) {
            try {
                result = mService.requestService(service_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "requestService: mService = NULL,do nothing");
        }
        Log.d(TAG, "requestService FINISH");
        return result;
    }
	
	/**
	 * Forwards the network id; the value itself is not logged.
	 */
	public void cableScanSetNetworkId(int id){
	    Log.d(TAG, "cableScanSetNetworkId : enter ");
        if (mService != null) {
            try {
                mService.cableScanSetNetworkId(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "cableScanSetNetworkId: mService = NULL,do nothing");
        }
        Log.d(TAG, "cableScanSetNetworkId FINISH");
	}
   
    /**
     * Forwards the request; pauseMonitor sends the opposite one.
     */
    public void resumeMonitor() {
    
        Log.d(TAG, "resumeMonitor");
        if (mService != null) {
            try {
               mService.resumeMonitor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "resumeMonitor: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: resumeMonitor");
    }
   
    /**
     * Forwards the request; no monitor state is kept here.
     */
    public void pauseMonitor() {
    
        Log.d(TAG, "pauseMonitor");
        if (mService != null) {
            try {
               mService.pauseMonitor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pauseMonitor: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: pauseMonitor");
    }
	 
	 /**
	  * false covers both "not recording" and no answer from the service.
	  */
	 public boolean isRecording() {
    
        Log.d(TAG, "isRecording");
		boolean bRecording = false;
        if (mService != null) {
            try {
               bRecording = mService.isRecording();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "isRecording: mService = NULL,do nothing");
        }

        OutlinedHelpers.log("FINISH: isRecording: bRecording = ", bRecording, TAG);
        return bRecording;
    }

    /**
     * Starts playback of a stored recording; the controls below (pause, resume, forward, backward,
     * seek, stop) each forward one request and do nothing when the proxy is null.
     */
    public void startPVR(int db_rec_id, String dynamicFilePath) {
        Log.d(TAG, "startPVR: ( db_rec_id = " + db_rec_id + " dynamicFilePath = " + dynamicFilePath + ")");
        if (mService != null) {
            try {
               mService.startPVR(db_rec_id, dynamicFilePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startPVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: startPVR");
    }
    
    /**
     * Forwards the pause; resumePVR sends the resume.
     */
    public void pausePVR() {
    
        Log.d(TAG, "pausePVR");
        if (mService != null) {
            try {
               mService.pausePVR();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "pausePVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: pausePVR");
    }
   
    /**
     * Forwards the resume; nothing is tracked locally.
     */
    public void resumePVR() {
    
        Log.d(TAG, "resumePVR");
        if (mService != null) {
            try {
               mService.resumePVR();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "resumePVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: resumePVR");
    }

    /**
     * Forwards the speed value unchanged.
     */
    public void forwardPVR(int speed) {
        OutlinedHelpers.log("forwardPVR: speed = ", speed, TAG);
        if (mService != null) {
            try {
               mService.forwardPVR(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "forwardPVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: forwardPVR");
    }

    /**
     * Forwards the speed value unchanged.
     */
    public void backwardPVR(int speed) {
        OutlinedHelpers.log("backwardPVR: speed = ", speed, TAG);
        if (mService != null) {
            try {
               mService.backwardPVR(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "backwardPVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: backwardPVR");
    }

    /**
     * Forwards the position unchanged; no range check happens here.
     */
    public void seekPVR(int pos) {
        OutlinedHelpers.log("seekPVR: pos = ", pos, TAG);
        if (mService != null) {
            try {
               mService.seekPVR(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "seekPVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: seekPVR");
    }

    /**
     * The flag tells the service whether to return to the last service after stopping.
     */
    public void stopPVR(boolean playLastService) {
        OutlinedHelpers.log("stopPVR: playLastService = ", playLastService, TAG);
        if (mService != null) {
            try {
               mService.stopPVR(playLastService);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "stopPVR: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: stop PVR");
    }
    
    /**
     * Forwards the position unchanged, the time-shift counterpart of seekPVR.
     */
    public void seekTimeShifting(int pos){
        OutlinedHelpers.log("seekTimeShifting: pos = ", pos, TAG);
        if (mService != null) {
            try {
               mService.seekTimeShifting(pos);
            } catch (RemoteException e) {
                    e.printStackTrace();
            }
        } else {
            Log.e(TAG, "seekTimeShifting: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: seekTimeShifting");
    }

    /**
     * The only startScan overload that takes the sort method directly; like all of them it sends
     * null as the fourth argument, and here the three pid values are 0.
     */
    public void startScan(int standard, int mode, List<DVBFrontEndPara> fp, int sort_method, DVBSatelliteParameter satpara,
            String country, int sat_order) {
        OutlinedHelpers.log(OutlinedHelpers.builder("startScan3: ( standard = ", standard, " mode = ", mode, " sort_method = ").append(sort_method)
                .append(" country=").append(country).append(" sat_order = "), sat_order, ")", TAG);
        if (mService != null) {
            try {
                mService.startScan(standard, mode, fp, null, sort_method, satpara, country, sat_order, 0, 0, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH:startScan3");
    }

    /**
     * Translates the boolean into the sort argument, 2 when lcn is true and 1 otherwise, matching
     * SORT_CHAN_BY_LCN and SORT_CHAN_BY_SCAN_ORDER, and sends no satellite data, no country,
     * sat_order 0 and zero pids.
     */
    public void startScan(int standard, int mode, List<DVBFrontEndPara> fp, boolean lcn) {
        Log.d(TAG, OutlinedHelpers.builder("startScan2: ( standard = ", standard, " mode = ", mode, " enable_lcn = ").append(lcn).append(")").toString());
        if (mService != null) {
            try {
                if (lcn) {
                    mService.startScan(standard,mode, fp, null,2,null,null,0,0,0,0);
                } else {
                    mService.startScan(standard,mode, fp, null,1,null,null,0,0,0,0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH:startScan2");
    }

    /**
     * Same translation of lcn into 2 or 1, with satellite data and order passed through and no
     * country.
     */
    public void startScan(int standard, int mode, List<DVBFrontEndPara> fp, boolean lcn, DVBSatelliteParameter satpara, int sat_order) {
        Log.d(TAG, OutlinedHelpers.builder("startScan1: ( standard = ", standard, " mode = ", mode, " enable_lcn = ").append(lcn)
                .append(" sat_order = ").append(sat_order).append(")").toString());
        if (mService != null) {
            try {
                if (lcn) {
                    mService.startScan(standard,mode, fp, null,2,satpara,null,sat_order,0,0,0);
                } else {
                    mService.startScan(standard,mode, fp, null,1,satpara,null,sat_order,0,0,0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH:startScan1");
    }

    /**
     * Adds explicit video, audio and PCR pids; the lcn and satellite handling matches the overload
     * above, and no country is sent.
     */
    public void startScan(int standard, int mode, List<DVBFrontEndPara> fp, boolean lcn, DVBSatelliteParameter satpara, int sat_order,
            int vpid, int apid, int pcrpid) {
        StringBuilder builder = OutlinedHelpers.builder("startScan1: ( standard = ", standard, " mode = ", mode, " enable_lcn = ");
        builder.append(lcn);
        builder.append(" sat_order = ");
        builder.append(sat_order);
        builder.append("vpid=");
        OutlinedHelpers.append(builder, vpid, "apid=", apid, "pcrpid=");
        OutlinedHelpers.log(builder, pcrpid, ")", TAG);
        if (mService != null) {
            try {
                if (lcn) {
                    mService.startScan(standard,mode, fp, null,2,satpara,null,sat_order,vpid,apid,pcrpid);
                } else {
                    mService.startScan(standard,mode, fp, null,1,satpara,null,sat_order,vpid,apid,pcrpid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH:startScan1");
    }

    /**
     * Same lcn translation, with both satellite data and a country string, and zero pids.
     */
    public void startScan(int standard, int mode, List<DVBFrontEndPara> fp, boolean lcn, DVBSatelliteParameter satpara,
            String country, int sat_order) {
        OutlinedHelpers.log(OutlinedHelpers.builder("startScan3: ( standard = ", standard, " mode = ", mode, " enable_lcn = ").append(lcn)
                .append(" country=").append(country).append(" sat_order = "), sat_order, ")", TAG);
        if (mService != null) {
            try {
                if (lcn) {
                    mService.startScan(standard,mode, fp, null,2,satpara,country,sat_order,0,0,0);
                } else {
                    mService.startScan(standard,mode, fp, null,1,satpara,country,sat_order,0,0,0);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "startScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH:startScan3");
    }
    
    /**
     * Forwards both flags unchanged; destroyScan below is a separate request.
     */
    public void stopScan(boolean store, boolean commit){
        
        Log.d(TAG, "stopScan store = " + store + " commit = " + commit);
        if (mService != null) {
            try {
                
                mService.stopScan(store,commit);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "stopScan: mService = NULL,do nothing");
        }
        Log.d(TAG, "FINISH: stopScan");
    }
    
    /**
     * A request separate from stopScan; it takes no arguments.
     */
    public void destroyScan() {
        Log.d(TAG, "destroyScan");
        if (mService != null) {
            try {

                mService.destroyScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "destroyScan: mService = NULL,do nothing");
        }

        Log.d(TAG, "FINISH: destroyScan");

    }

    /**
     * Sends only the URI's path, not the whole URI, so TABLE_SERVICE with id 7 becomes
     * ("/srv_table", 7); a null table_uri throws NullPointerException in the first log line.
     */
    public void syncDatabase(Uri table_uri, int db_id) {
        Log.d(TAG, "syncDatabase: ( table_uri = " + table_uri.getPath() + " db_id = " + db_id + ")");
        if (mService != null) {
            try {
                mService.syncDatabase(table_uri.getPath(), db_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "syncDatabase: mService = NULL,do nothing");
        }
    }

    /**
     * Shorthand for syncDatabase(RAW_SQL, 0), which sends ("/raw_sql", 0).
     */
    public void syncProgram() {
        syncDatabase(RAW_SQL, 0);
    }
    
}
