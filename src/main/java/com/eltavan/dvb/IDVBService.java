package com.eltavan.dvb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of DVBService (action com.eltavan.dvb.DVB_SERVICE), used by DVBClient. Each method is one
 * transaction; Stub and Proxy encode each one identically. getTimeShiftingInfo fills its argument (out),
 * getFrontendSignalInfo and getUnicableSetting send theirs and read it back (inout).
 */
public interface IDVBService extends IInterface {
    public int getVersionType() throws RemoteException;

    public void setVersionType(int tp) throws RemoteException;

    public int getInterfaceVersion() throws RemoteException;

    public int getSrvSrcByDVBType() throws RemoteException;

    public void setDvbMode(boolean dvbMode) throws RemoteException;

    public boolean gotTDT() throws RemoteException;

    public int getTDTTime() throws RemoteException;

    public boolean isBlocked() throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public boolean isPvrPlaying() throws RemoteException;

    public boolean isRecording() throws RemoteException;

    public boolean isTimeShifting() throws RemoteException;

    public void setScreenmode(int mode) throws RemoteException;

    public int getScreenmode() throws RemoteException;

    public void setLockPassword(String passwd) throws RemoteException;

    public void setFrontendPara(int type, DVBSatelliteParameter sp, DVBFrontEndPara fp) throws RemoteException;

    public void setLoopthroughInSuspend(boolean enable) throws RemoteException;

    public void setvoltage(int voltage) throws RemoteException;

    public void setComboVoltage1(int voltage) throws RemoteException;

    public void setComboVoltage2(int voltage) throws RemoteException;

    public void set22k(int fe_sec_22k) throws RemoteException;

    public void sendRotorCommand(int command, String parameter) throws RemoteException;

    public int getTunerStatus() throws RemoteException;

    public void setAntennaType(int anttype) throws RemoteException;

    public int getAntennaType() throws RemoteException;

    public int getVoltage() throws RemoteException;

    public String getGitVerInfo() throws RemoteException;

    public String getGitBuildTimeInfo() throws RemoteException;

    public String getGitBuildNameInfo() throws RemoteException;

    public String getGitChanedTime() throws RemoteException;

    public String ciPlusGetGitVer() throws RemoteException;

    public String ciPlusGetGitBuildTime() throws RemoteException;

    public String ciPlusGetGitChangeTime() throws RemoteException;

    public int requestService(int db_srv_id) throws RemoteException;

    public void playByServiceID(int service_id, boolean lock_check, String aud_language) throws RemoteException;

    public void playByServiceNumber(int src, int netid, int num, boolean lock_check, String aud_language) throws RemoteException;

    public void stopPlaying(boolean reset_ts) throws RemoteException;

    public void playServiceAndStayAudioOutput() throws RemoteException;

    public void setCAServerAdrress(String iP, String port) throws RemoteException;

    public String getCAServerIP() throws RemoteException;

    public String getCAServerPort() throws RemoteException;

    public String getCAVmxID() throws RemoteException;

    public void openSafeViewCA() throws RemoteException;

    public void setClearVideoBufferModeForStopPlaying(boolean enable) throws RemoteException;

    public void clearVideoBuffer() throws RemoteException;

    public void destroyScan() throws RemoteException;

    public int getCurrentServiceID() throws RemoteException;

    public int getCurrentServiceType() throws RemoteException;

    public int getCurrentServiceNumber() throws RemoteException;

    public void switchCurrentAudio(int aud_idx) throws RemoteException;

    public void switchPriorityAudioLanguage(int aud_index) throws RemoteException;

    public void startPVR(int recid, String dynamicFilePath) throws RemoteException;

    public void stopPVR(boolean playLastService) throws RemoteException;

    public void pausePVR() throws RemoteException;

    public void resumePVR() throws RemoteException;

    public void backwardPVR(int speed) throws RemoteException;

    public void forwardPVR(int speed) throws RemoteException;

    public void seekPVR(int pos) throws RemoteException;

    public boolean addServiceTimer(int start, int duration, int repeat, int week_days, int service_id) throws RemoteException;

    public boolean addEventTimer(int start, int duration, int repeat, int week_days, int event_id) throws RemoteException;

    public void recordByServiceID(int service_id, int start_time, int duration, int repeat, int weeks, boolean deemux_record_disable) throws RemoteException;

    public void recordByEventID(int evt_id, int start_time, int duration) throws RemoteException;

    public void modifyCurrentRecordDuration(int duration) throws RemoteException;

    public boolean timerModifyCurrentDuration(int duration) throws RemoteException;

    public int timerGetCurrentTotalDuration() throws RemoteException;

    public int getCurrentRecordTotalDuration() throws RemoteException;

    public void stopRecording() throws RemoteException;

    public int getRecordDuration() throws RemoteException;

    public boolean deleteTimer(int db_timer_id) throws RemoteException;

    public boolean modifyTimer(int db_timer_id, int timer_type, int start_time, int duration, int repeat, int weekdays, int db_id) throws RemoteException;

    public int timerGetCollision(int timer_id, int start, int duration, int repeat, int weekdays, int tmr_mode, int db_srv_id) throws RemoteException;

    public boolean timerCancelRecord(int db_rec_id) throws RemoteException;

    public boolean timerStopPlay() throws RemoteException;

    public void setTimeShiftingDuration(int dura_in_s) throws RemoteException;

    public int getTimeShiftingDuration() throws RemoteException;

    public void backwardTimeShifting(int speed) throws RemoteException;

    public void forwardTimeShifting(int speed) throws RemoteException;

    public void seekTimeShifting(int pos) throws RemoteException;

    public void getTimeShiftingInfo(DVBTimeShiftingInfo pInfo) throws RemoteException;

    public int getCurrentMode() throws RemoteException;

    public void pauseTimeShifting() throws RemoteException;

    public void resumeTimeShifting() throws RemoteException;

    public void startTimeShifting() throws RemoteException;

    public void playTimeShifting() throws RemoteException;

    public void switchTimeshiftPVRAudio(int audioPid, int audioFormat, boolean changeDb) throws RemoteException;

    public void stopTimeShifting(boolean playLastChannel) throws RemoteException;

    public int recBookGetCollision(int db_rec_id, int start, int duration, int repeat, int weekdays, int tmr_mode, int db_srv_id) throws RemoteException;

    public void registerEPGNotifyServices(int[] db_srv_ids) throws RemoteException;

    public void recordModify(int db_rec_id, int rec_type, int db_id, int start_time, int duration, int rep_mode, int weekdays) throws RemoteException;

    public void recordDel(int db_rec_id) throws RemoteException;

    public void recordCancel(int db_rec_id) throws RemoteException;

    public void recordPlaying(int db_srv_id, int duration, boolean deemux_record_disable) throws RemoteException;

    public void cableScanSetNetworkId(int network_id) throws RemoteException;

    public void ciEnterMenu(int slot) throws RemoteException;

    public void ciCloseMenu(int slot) throws RemoteException;

    public void ciInputMenu(int slot, String reply) throws RemoteException;

    public void ciInputEnq(int slot, String reply) throws RemoteException;

    public String ciGetSlotName(int slot) throws RemoteException;

    public void ciSetPassthrough(int flag) throws RemoteException;

    public boolean dscOpen() throws RemoteException;

    public boolean dscSetKey(byte[] key) throws RemoteException;

    public void dscSetPara(int type, int index, byte[] value) throws RemoteException;

    public boolean dscSetPids(int pid1, int pid2) throws RemoteException;

    public boolean dscClose() throws RemoteException;

    public void resumeMonitor() throws RemoteException;

    public void pauseMonitor() throws RemoteException;

    public void startScan(int standard, int scan_mode, List<DVBFrontEndPara> start_paras, List<DVBFrontEndPara> analog_freqs, int sort_method, DVBSatelliteParameter pSatelPara, String country, int sat_order, int vpid, int apid, int pcrpid) throws RemoteException;

    public void stopScan(boolean store, boolean commit) throws RemoteException;

    public void getFrontendSignalInfo(DVBFrontendSignalInfo info) throws RemoteException;

    public void showOSD() throws RemoteException;

    public int getDBVersion() throws RemoteException;

    public int getParentalRating() throws RemoteException;

    public void setParentalRating(int age) throws RemoteException;

    public void resetRotorStatusCache() throws RemoteException;

    public boolean getLnbVoltageStatus() throws RemoteException;

    public void increasedLnbVoltage(boolean is_increased_lnb_voltage) throws RemoteException;

    public void forceParentalRatingCheck() throws RemoteException;

    public void setConfig(String id, TVConfigValue value) throws RemoteException;

    public TVConfigValue getConfig(String id) throws RemoteException;

    public void enableVideoBlackout(boolean enable) throws RemoteException;

    public void syncDatabase(String path, int mode) throws RemoteException;

    public void setVideoOuputMode(int mode) throws RemoteException;

    public void setVideoWindow(int x1, int y1, int dw, int dh) throws RemoteException;

    public void setDVBTimeMode(int mode) throws RemoteException;

    public int getDVBTimeMode() throws RemoteException;

    public int preloadDBFromSatInfo(List<DVBSatInfo> satInfos) throws RemoteException;

    public void setOkListSortMode(int mode) throws RemoteException;

    public int getOkListSortMode() throws RemoteException;

    public void setVideoContrast(int contrast) throws RemoteException;

    public void setVideoBrightness(int brightness) throws RemoteException;

    public void setVideoSaturation(int saturation) throws RemoteException;

    public void setVideoDisable(boolean disable) throws RemoteException;

    public void setSubtitleStatus(boolean status) throws RemoteException;

    public boolean getSubtitleStatus() throws RemoteException;

    public void setSubtitleType(int type) throws RemoteException;

    public int getSubtitleType() throws RemoteException;

    public String getSubtitleRegionNames() throws RemoteException;

    public String getSubtitleRegionFullNames() throws RemoteException;

    public void setSubtitleRegion(int region) throws RemoteException;

    public int getSubtitleRegion() throws RemoteException;

    public int getTeletextRegionID() throws RemoteException;

    public void enable_color_key(int osd_color_key) throws RemoteException;

    public void disable_color_key() throws RemoteException;

    public String getTeletextRegionName() throws RemoteException;

    public int getTeletextRegion() throws RemoteException;

    public void setTeletextRegion(int region) throws RemoteException;

    public void setLcnStatus(boolean status) throws RemoteException;

    public boolean getLcnStatus() throws RemoteException;

    public void setLcnStatusDefaultValue(boolean value) throws RemoteException;

    public String getCurrentPriorityAudioLanguage() throws RemoteException;

    public void setFirstPriorityAudioLanguage(int audio_index) throws RemoteException;

    public String getFirstPriorityAudioLanguage() throws RemoteException;

    public int getFirstPriorityAudioLanguageIndex() throws RemoteException;

    public String getSencondPriorityAudioLanguage() throws RemoteException;

    public void setSencondPriorityAudioLanguage(int audio_index) throws RemoteException;

    public int getSencondPriorityAudioLanguageIndex() throws RemoteException;

    public String getPriorityAudioLanguages() throws RemoteException;

    public void setFirstPrioritySubtitleRegion(int subtitle_region) throws RemoteException;

    public void setSencondPrioritySubtitleRegion(int subtitle_region) throws RemoteException;

    public int getFirstPrioritySubtitleRegion() throws RemoteException;

    public int getSencondPrioritySubtitleRegion() throws RemoteException;

    public void setISO639_2Region(String iso639_2_region) throws RemoteException;

    public String getISO639_2Region() throws RemoteException;

    public String getVersionNo() throws RemoteException;

    public void setRecorderStorePath(String path) throws RemoteException;

    public String getRecorderStorePath() throws RemoteException;

    public void clearCacheData() throws RemoteException;

    public void setAVSync(boolean enAVSync) throws RemoteException;

    public boolean getSwitchChannelMode() throws RemoteException;

    public void setSwitchChannelMode(boolean isStaticFrameMode) throws RemoteException;

    public void setUnicableSetting(DVBUnicableSetting unicableSetting) throws RemoteException;

    public boolean isAVScrambled() throws RemoteException;

    public void setUpdateSysTimeStatus(boolean enable) throws RemoteException;

    public boolean getUpdateSysTimeStatus() throws RemoteException;

    public void setAudioOutputMode(int mode) throws RemoteException;

    public int getAudioOutputMode() throws RemoteException;

    public void getUnicableSetting(DVBUnicableSetting para) throws RemoteException;

    public void setUpdateNameEnable(boolean en) throws RemoteException;

    public boolean getUpdateNameEnable() throws RemoteException;

    public void switchLoopThrough(boolean enable) throws RemoteException;

    public void registerCallback(IDVBServiceCallback callback) throws RemoteException;

    public void unregisterCallback(IDVBServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IDVBService {
        private static final String DESCRIPTOR = "com.eltavan.dvb.IDVBService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDVBService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDVBService) {
                return (IDVBService) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getVersionType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVersionType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVersionType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setVersionType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInterfaceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getInterfaceVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSrvSrcByDVBType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSrvSrcByDVBType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDvbMode: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setDvbMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_gotTDT: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.gotTDT();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getTDTTime: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTDTTime();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isBlocked: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBlocked();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPvrPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPvrPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRecording();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isTimeShifting();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setScreenmode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setScreenmode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getScreenmode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getScreenmode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLockPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.setLockPassword(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFrontendPara: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    DVBSatelliteParameter _arg1 = (data.readInt() != 0) ? DVBSatelliteParameter.CREATOR.createFromParcel(data) : null;
                    DVBFrontEndPara _arg2 = (data.readInt() != 0) ? DVBFrontEndPara.CREATOR.createFromParcel(data) : null;
                    this.setFrontendPara(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLoopthroughInSuspend: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setLoopthroughInSuspend(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setvoltage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setvoltage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setComboVoltage1: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setComboVoltage1(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setComboVoltage2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setComboVoltage2(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_set22k: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.set22k(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendRotorCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.sendRotorCommand(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTunerStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTunerStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAntennaType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setAntennaType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAntennaType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getAntennaType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getVoltage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVoltage();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGitVerInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getGitVerInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getGitBuildTimeInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getGitBuildTimeInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getGitBuildNameInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getGitBuildNameInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getGitChanedTime: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getGitChanedTime();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ciPlusGetGitVer: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.ciPlusGetGitVer();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ciPlusGetGitBuildTime: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.ciPlusGetGitBuildTime();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ciPlusGetGitChangeTime: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.ciPlusGetGitChangeTime();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestService: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.requestService(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_playByServiceID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    String _arg2 = data.readString();
                    this.playByServiceID(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playByServiceNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    this.playByServiceNumber(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.stopPlaying(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playServiceAndStayAudioOutput: {
                    data.enforceInterface(DESCRIPTOR);
                    this.playServiceAndStayAudioOutput();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCAServerAdrress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.setCAServerAdrress(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCAServerIP: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCAServerIP();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCAServerPort: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCAServerPort();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCAVmxID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCAVmxID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_openSafeViewCA: {
                    data.enforceInterface(DESCRIPTOR);
                    this.openSafeViewCA();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setClearVideoBufferModeForStopPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setClearVideoBufferModeForStopPlaying(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearVideoBuffer: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearVideoBuffer();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_destroyScan: {
                    data.enforceInterface(DESCRIPTOR);
                    this.destroyScan();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentServiceID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentServiceID();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentServiceType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentServiceType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentServiceNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentServiceNumber();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_switchCurrentAudio: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.switchCurrentAudio(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.switchPriorityAudioLanguage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startPVR: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.startPVR(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopPVR: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.stopPVR(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pausePVR: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pausePVR();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumePVR: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumePVR();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_backwardPVR: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.backwardPVR(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forwardPVR: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.forwardPVR(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekPVR: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.seekPVR(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addServiceTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    boolean _result = this.addServiceTimer(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addEventTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    boolean _result = this.addEventTimer(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_recordByServiceID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    boolean _arg5 = data.readInt() != 0;
                    this.recordByServiceID(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordByEventID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.recordByEventID(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_modifyCurrentRecordDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.modifyCurrentRecordDuration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_timerModifyCurrentDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = this.timerModifyCurrentDuration(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_timerGetCurrentTotalDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.timerGetCurrentTotalDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentRecordTotalDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentRecordTotalDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopRecording();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRecordDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getRecordDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = this.deleteTimer(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_modifyTimer: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    boolean _result = this.modifyTimer(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_timerGetCollision: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    int _result = this.timerGetCollision(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_timerCancelRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _result = this.timerCancelRecord(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_timerStopPlay: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.timerStopPlay();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setTimeShiftingDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setTimeShiftingDuration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeShiftingDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTimeShiftingDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_backwardTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.backwardTimeShifting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forwardTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.forwardTimeShifting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.seekTimeShifting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTimeShiftingInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    DVBTimeShiftingInfo _arg0 = new DVBTimeShiftingInfo();
                    this.getTimeShiftingInfo(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getCurrentMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_pauseTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseTimeShifting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeTimeShifting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startTimeShifting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    this.playTimeShifting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_switchTimeshiftPVRAudio: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _arg2 = data.readInt() != 0;
                    this.switchTimeshiftPVRAudio(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopTimeShifting: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.stopTimeShifting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recBookGetCollision: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    int _result = this.recBookGetCollision(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerEPGNotifyServices: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] _arg0 = data.createIntArray();
                    this.registerEPGNotifyServices(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordModify: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    this.recordModify(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordDel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.recordDel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.recordCancel(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _arg2 = data.readInt() != 0;
                    this.recordPlaying(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cableScanSetNetworkId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.cableScanSetNetworkId(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ciEnterMenu: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.ciEnterMenu(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ciCloseMenu: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.ciCloseMenu(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ciInputMenu: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.ciInputMenu(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ciInputEnq: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.ciInputEnq(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ciGetSlotName: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.ciGetSlotName(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_ciSetPassthrough: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.ciSetPassthrough(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dscOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.dscOpen();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_dscSetKey: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    boolean _result = this.dscSetKey(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_dscSetPara: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    this.dscSetPara(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dscSetPids: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = this.dscSetPids(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_dscClose: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.dscClose();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resumeMonitor: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeMonitor();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseMonitor: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseMonitor();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startScan: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    List<DVBFrontEndPara> _arg2 = data.createTypedArrayList(DVBFrontEndPara.CREATOR);
                    List<DVBFrontEndPara> _arg3 = data.createTypedArrayList(DVBFrontEndPara.CREATOR);
                    int _arg4 = data.readInt();
                    DVBSatelliteParameter _arg5 = (data.readInt() != 0) ? DVBSatelliteParameter.CREATOR.createFromParcel(data) : null;
                    String _arg6 = data.readString();
                    int _arg7 = data.readInt();
                    int _arg8 = data.readInt();
                    int _arg9 = data.readInt();
                    int _arg10 = data.readInt();
                    this.startScan(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopScan: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    boolean _arg1 = data.readInt() != 0;
                    this.stopScan(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFrontendSignalInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    DVBFrontendSignalInfo _arg0 = (data.readInt() != 0) ? DVBFrontendSignalInfo.CREATOR.createFromParcel(data) : null;
                    this.getFrontendSignalInfo(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_showOSD: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showOSD();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDBVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDBVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getParentalRating: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getParentalRating();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setParentalRating: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setParentalRating(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetRotorStatusCache: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetRotorStatusCache();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLnbVoltageStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getLnbVoltageStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_increasedLnbVoltage: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.increasedLnbVoltage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forceParentalRatingCheck: {
                    data.enforceInterface(DESCRIPTOR);
                    this.forceParentalRatingCheck();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    TVConfigValue _arg1 = (data.readInt() != 0) ? TVConfigValue.CREATOR.createFromParcel(data) : null;
                    this.setConfig(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    TVConfigValue _result = this.getConfig(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_enableVideoBlackout: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.enableVideoBlackout(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_syncDatabase: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.syncDatabase(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoOuputMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setVideoOuputMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoWindow: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    this.setVideoWindow(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDVBTimeMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setDVBTimeMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDVBTimeMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDVBTimeMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_preloadDBFromSatInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DVBSatInfo> _arg0 = data.createTypedArrayList(DVBSatInfo.CREATOR);
                    int _result = this.preloadDBFromSatInfo(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setOkListSortMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setOkListSortMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOkListSortMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getOkListSortMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVideoContrast: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setVideoContrast(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setVideoBrightness(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoSaturation: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setVideoSaturation(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoDisable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setVideoDisable(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSubtitleStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setSubtitleStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSubtitleStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getSubtitleStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSubtitleType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSubtitleType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSubtitleType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSubtitleType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSubtitleRegionNames: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSubtitleRegionNames();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSubtitleRegionFullNames: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSubtitleRegionFullNames();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSubtitleRegion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSubtitleRegion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTeletextRegionID: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTeletextRegionID();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enable_color_key: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.enable_color_key(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disable_color_key: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disable_color_key();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTeletextRegionName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getTeletextRegionName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getTeletextRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTeletextRegion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setTeletextRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setTeletextRegion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLcnStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setLcnStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLcnStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getLcnStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setLcnStatusDefaultValue: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setLcnStatusDefaultValue(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCurrentPriorityAudioLanguage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setFirstPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setFirstPriorityAudioLanguage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFirstPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getFirstPriorityAudioLanguage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFirstPriorityAudioLanguageIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getFirstPriorityAudioLanguageIndex();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSencondPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSencondPriorityAudioLanguage();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSencondPriorityAudioLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSencondPriorityAudioLanguage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSencondPriorityAudioLanguageIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSencondPriorityAudioLanguageIndex();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPriorityAudioLanguages: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPriorityAudioLanguages();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setFirstPrioritySubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setFirstPrioritySubtitleRegion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSencondPrioritySubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSencondPrioritySubtitleRegion(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getFirstPrioritySubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getFirstPrioritySubtitleRegion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSencondPrioritySubtitleRegion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSencondPrioritySubtitleRegion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setISO639_2Region: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.setISO639_2Region(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getISO639_2Region: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getISO639_2Region();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getVersionNo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getVersionNo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setRecorderStorePath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.setRecorderStorePath(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRecorderStorePath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getRecorderStorePath();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_clearCacheData: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearCacheData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAVSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setAVSync(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSwitchChannelMode: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getSwitchChannelMode();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSwitchChannelMode: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setSwitchChannelMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUnicableSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    DVBUnicableSetting _arg0 = (data.readInt() != 0) ? DVBUnicableSetting.CREATOR.createFromParcel(data) : null;
                    this.setUnicableSetting(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isAVScrambled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isAVScrambled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setUpdateSysTimeStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setUpdateSysTimeStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUpdateSysTimeStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getUpdateSysTimeStatus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAudioOutputMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setAudioOutputMode(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAudioOutputMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getAudioOutputMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUnicableSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    DVBUnicableSetting _arg0 = (data.readInt() != 0) ? DVBUnicableSetting.CREATOR.createFromParcel(data) : null;
                    this.getUnicableSetting(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setUpdateNameEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.setUpdateNameEnable(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUpdateNameEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getUpdateNameEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_switchLoopThrough: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.switchLoopThrough(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDVBServiceCallback _arg0 = IDVBServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDVBServiceCallback _arg0 = IDVBServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }

            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_getVersionType = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setVersionType = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInterfaceVersion = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSrvSrcByDVBType = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setDvbMode = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_gotTDT = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getTDTTime = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isBlocked = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isPvrPlaying = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isRecording = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setScreenmode = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getScreenmode = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setLockPassword = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setFrontendPara = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setLoopthroughInSuspend = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setvoltage = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setComboVoltage1 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setComboVoltage2 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_set22k = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendRotorCommand = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getTunerStatus = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setAntennaType = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_getAntennaType = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getVoltage = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_getGitVerInfo = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getGitBuildTimeInfo = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getGitBuildNameInfo = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getGitChanedTime = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_ciPlusGetGitVer = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_ciPlusGetGitBuildTime = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_ciPlusGetGitChangeTime = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_requestService = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_playByServiceID = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_playByServiceNumber = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_stopPlaying = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_playServiceAndStayAudioOutput = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_setCAServerAdrress = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_getCAServerIP = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_getCAServerPort = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_getCAVmxID = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_openSafeViewCA = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setClearVideoBufferModeForStopPlaying = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_clearVideoBuffer = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_destroyScan = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_getCurrentServiceID = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_getCurrentServiceType = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_getCurrentServiceNumber = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_switchCurrentAudio = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_switchPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_startPVR = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_stopPVR = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_pausePVR = IBinder.FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_resumePVR = IBinder.FIRST_CALL_TRANSACTION + 54;
        static final int TRANSACTION_backwardPVR = IBinder.FIRST_CALL_TRANSACTION + 55;
        static final int TRANSACTION_forwardPVR = IBinder.FIRST_CALL_TRANSACTION + 56;
        static final int TRANSACTION_seekPVR = IBinder.FIRST_CALL_TRANSACTION + 57;
        static final int TRANSACTION_addServiceTimer = IBinder.FIRST_CALL_TRANSACTION + 58;
        static final int TRANSACTION_addEventTimer = IBinder.FIRST_CALL_TRANSACTION + 59;
        static final int TRANSACTION_recordByServiceID = IBinder.FIRST_CALL_TRANSACTION + 60;
        static final int TRANSACTION_recordByEventID = IBinder.FIRST_CALL_TRANSACTION + 61;
        static final int TRANSACTION_modifyCurrentRecordDuration = IBinder.FIRST_CALL_TRANSACTION + 62;
        static final int TRANSACTION_timerModifyCurrentDuration = IBinder.FIRST_CALL_TRANSACTION + 63;
        static final int TRANSACTION_timerGetCurrentTotalDuration = IBinder.FIRST_CALL_TRANSACTION + 64;
        static final int TRANSACTION_getCurrentRecordTotalDuration = IBinder.FIRST_CALL_TRANSACTION + 65;
        static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 66;
        static final int TRANSACTION_getRecordDuration = IBinder.FIRST_CALL_TRANSACTION + 67;
        static final int TRANSACTION_deleteTimer = IBinder.FIRST_CALL_TRANSACTION + 68;
        static final int TRANSACTION_modifyTimer = IBinder.FIRST_CALL_TRANSACTION + 69;
        static final int TRANSACTION_timerGetCollision = IBinder.FIRST_CALL_TRANSACTION + 70;
        static final int TRANSACTION_timerCancelRecord = IBinder.FIRST_CALL_TRANSACTION + 71;
        static final int TRANSACTION_timerStopPlay = IBinder.FIRST_CALL_TRANSACTION + 72;
        static final int TRANSACTION_setTimeShiftingDuration = IBinder.FIRST_CALL_TRANSACTION + 73;
        static final int TRANSACTION_getTimeShiftingDuration = IBinder.FIRST_CALL_TRANSACTION + 74;
        static final int TRANSACTION_backwardTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 75;
        static final int TRANSACTION_forwardTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 76;
        static final int TRANSACTION_seekTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 77;
        static final int TRANSACTION_getTimeShiftingInfo = IBinder.FIRST_CALL_TRANSACTION + 78;
        static final int TRANSACTION_getCurrentMode = IBinder.FIRST_CALL_TRANSACTION + 79;
        static final int TRANSACTION_pauseTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 80;
        static final int TRANSACTION_resumeTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 81;
        static final int TRANSACTION_startTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 82;
        static final int TRANSACTION_playTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 83;
        static final int TRANSACTION_switchTimeshiftPVRAudio = IBinder.FIRST_CALL_TRANSACTION + 84;
        static final int TRANSACTION_stopTimeShifting = IBinder.FIRST_CALL_TRANSACTION + 85;
        static final int TRANSACTION_recBookGetCollision = IBinder.FIRST_CALL_TRANSACTION + 86;
        static final int TRANSACTION_registerEPGNotifyServices = IBinder.FIRST_CALL_TRANSACTION + 87;
        static final int TRANSACTION_recordModify = IBinder.FIRST_CALL_TRANSACTION + 88;
        static final int TRANSACTION_recordDel = IBinder.FIRST_CALL_TRANSACTION + 89;
        static final int TRANSACTION_recordCancel = IBinder.FIRST_CALL_TRANSACTION + 90;
        static final int TRANSACTION_recordPlaying = IBinder.FIRST_CALL_TRANSACTION + 91;
        static final int TRANSACTION_cableScanSetNetworkId = IBinder.FIRST_CALL_TRANSACTION + 92;
        static final int TRANSACTION_ciEnterMenu = IBinder.FIRST_CALL_TRANSACTION + 93;
        static final int TRANSACTION_ciCloseMenu = IBinder.FIRST_CALL_TRANSACTION + 94;
        static final int TRANSACTION_ciInputMenu = IBinder.FIRST_CALL_TRANSACTION + 95;
        static final int TRANSACTION_ciInputEnq = IBinder.FIRST_CALL_TRANSACTION + 96;
        static final int TRANSACTION_ciGetSlotName = IBinder.FIRST_CALL_TRANSACTION + 97;
        static final int TRANSACTION_ciSetPassthrough = IBinder.FIRST_CALL_TRANSACTION + 98;
        static final int TRANSACTION_dscOpen = IBinder.FIRST_CALL_TRANSACTION + 99;
        static final int TRANSACTION_dscSetKey = IBinder.FIRST_CALL_TRANSACTION + 100;
        static final int TRANSACTION_dscSetPara = IBinder.FIRST_CALL_TRANSACTION + 101;
        static final int TRANSACTION_dscSetPids = IBinder.FIRST_CALL_TRANSACTION + 102;
        static final int TRANSACTION_dscClose = IBinder.FIRST_CALL_TRANSACTION + 103;
        static final int TRANSACTION_resumeMonitor = IBinder.FIRST_CALL_TRANSACTION + 104;
        static final int TRANSACTION_pauseMonitor = IBinder.FIRST_CALL_TRANSACTION + 105;
        static final int TRANSACTION_startScan = IBinder.FIRST_CALL_TRANSACTION + 106;
        static final int TRANSACTION_stopScan = IBinder.FIRST_CALL_TRANSACTION + 107;
        static final int TRANSACTION_getFrontendSignalInfo = IBinder.FIRST_CALL_TRANSACTION + 108;
        static final int TRANSACTION_showOSD = IBinder.FIRST_CALL_TRANSACTION + 109;
        static final int TRANSACTION_getDBVersion = IBinder.FIRST_CALL_TRANSACTION + 110;
        static final int TRANSACTION_getParentalRating = IBinder.FIRST_CALL_TRANSACTION + 111;
        static final int TRANSACTION_setParentalRating = IBinder.FIRST_CALL_TRANSACTION + 112;
        static final int TRANSACTION_resetRotorStatusCache = IBinder.FIRST_CALL_TRANSACTION + 113;
        static final int TRANSACTION_getLnbVoltageStatus = IBinder.FIRST_CALL_TRANSACTION + 114;
        static final int TRANSACTION_increasedLnbVoltage = IBinder.FIRST_CALL_TRANSACTION + 115;
        static final int TRANSACTION_forceParentalRatingCheck = IBinder.FIRST_CALL_TRANSACTION + 116;
        static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION + 117;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 118;
        static final int TRANSACTION_enableVideoBlackout = IBinder.FIRST_CALL_TRANSACTION + 119;
        static final int TRANSACTION_syncDatabase = IBinder.FIRST_CALL_TRANSACTION + 120;
        static final int TRANSACTION_setVideoOuputMode = IBinder.FIRST_CALL_TRANSACTION + 121;
        static final int TRANSACTION_setVideoWindow = IBinder.FIRST_CALL_TRANSACTION + 122;
        static final int TRANSACTION_setDVBTimeMode = IBinder.FIRST_CALL_TRANSACTION + 123;
        static final int TRANSACTION_getDVBTimeMode = IBinder.FIRST_CALL_TRANSACTION + 124;
        static final int TRANSACTION_preloadDBFromSatInfo = IBinder.FIRST_CALL_TRANSACTION + 125;
        static final int TRANSACTION_setOkListSortMode = IBinder.FIRST_CALL_TRANSACTION + 126;
        static final int TRANSACTION_getOkListSortMode = IBinder.FIRST_CALL_TRANSACTION + 127;
        static final int TRANSACTION_setVideoContrast = IBinder.FIRST_CALL_TRANSACTION + 128;
        static final int TRANSACTION_setVideoBrightness = IBinder.FIRST_CALL_TRANSACTION + 129;
        static final int TRANSACTION_setVideoSaturation = IBinder.FIRST_CALL_TRANSACTION + 130;
        static final int TRANSACTION_setVideoDisable = IBinder.FIRST_CALL_TRANSACTION + 131;
        static final int TRANSACTION_setSubtitleStatus = IBinder.FIRST_CALL_TRANSACTION + 132;
        static final int TRANSACTION_getSubtitleStatus = IBinder.FIRST_CALL_TRANSACTION + 133;
        static final int TRANSACTION_setSubtitleType = IBinder.FIRST_CALL_TRANSACTION + 134;
        static final int TRANSACTION_getSubtitleType = IBinder.FIRST_CALL_TRANSACTION + 135;
        static final int TRANSACTION_getSubtitleRegionNames = IBinder.FIRST_CALL_TRANSACTION + 136;
        static final int TRANSACTION_getSubtitleRegionFullNames = IBinder.FIRST_CALL_TRANSACTION + 137;
        static final int TRANSACTION_setSubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 138;
        static final int TRANSACTION_getSubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 139;
        static final int TRANSACTION_getTeletextRegionID = IBinder.FIRST_CALL_TRANSACTION + 140;
        static final int TRANSACTION_enable_color_key = IBinder.FIRST_CALL_TRANSACTION + 141;
        static final int TRANSACTION_disable_color_key = IBinder.FIRST_CALL_TRANSACTION + 142;
        static final int TRANSACTION_getTeletextRegionName = IBinder.FIRST_CALL_TRANSACTION + 143;
        static final int TRANSACTION_getTeletextRegion = IBinder.FIRST_CALL_TRANSACTION + 144;
        static final int TRANSACTION_setTeletextRegion = IBinder.FIRST_CALL_TRANSACTION + 145;
        static final int TRANSACTION_setLcnStatus = IBinder.FIRST_CALL_TRANSACTION + 146;
        static final int TRANSACTION_getLcnStatus = IBinder.FIRST_CALL_TRANSACTION + 147;
        static final int TRANSACTION_setLcnStatusDefaultValue = IBinder.FIRST_CALL_TRANSACTION + 148;
        static final int TRANSACTION_getCurrentPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 149;
        static final int TRANSACTION_setFirstPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 150;
        static final int TRANSACTION_getFirstPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 151;
        static final int TRANSACTION_getFirstPriorityAudioLanguageIndex = IBinder.FIRST_CALL_TRANSACTION + 152;
        static final int TRANSACTION_getSencondPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 153;
        static final int TRANSACTION_setSencondPriorityAudioLanguage = IBinder.FIRST_CALL_TRANSACTION + 154;
        static final int TRANSACTION_getSencondPriorityAudioLanguageIndex = IBinder.FIRST_CALL_TRANSACTION + 155;
        static final int TRANSACTION_getPriorityAudioLanguages = IBinder.FIRST_CALL_TRANSACTION + 156;
        static final int TRANSACTION_setFirstPrioritySubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 157;
        static final int TRANSACTION_setSencondPrioritySubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 158;
        static final int TRANSACTION_getFirstPrioritySubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 159;
        static final int TRANSACTION_getSencondPrioritySubtitleRegion = IBinder.FIRST_CALL_TRANSACTION + 160;
        static final int TRANSACTION_setISO639_2Region = IBinder.FIRST_CALL_TRANSACTION + 161;
        static final int TRANSACTION_getISO639_2Region = IBinder.FIRST_CALL_TRANSACTION + 162;
        static final int TRANSACTION_getVersionNo = IBinder.FIRST_CALL_TRANSACTION + 163;
        static final int TRANSACTION_setRecorderStorePath = IBinder.FIRST_CALL_TRANSACTION + 164;
        static final int TRANSACTION_getRecorderStorePath = IBinder.FIRST_CALL_TRANSACTION + 165;
        static final int TRANSACTION_clearCacheData = IBinder.FIRST_CALL_TRANSACTION + 166;
        static final int TRANSACTION_setAVSync = IBinder.FIRST_CALL_TRANSACTION + 167;
        static final int TRANSACTION_getSwitchChannelMode = IBinder.FIRST_CALL_TRANSACTION + 168;
        static final int TRANSACTION_setSwitchChannelMode = IBinder.FIRST_CALL_TRANSACTION + 169;
        static final int TRANSACTION_setUnicableSetting = IBinder.FIRST_CALL_TRANSACTION + 170;
        static final int TRANSACTION_isAVScrambled = IBinder.FIRST_CALL_TRANSACTION + 171;
        static final int TRANSACTION_setUpdateSysTimeStatus = IBinder.FIRST_CALL_TRANSACTION + 172;
        static final int TRANSACTION_getUpdateSysTimeStatus = IBinder.FIRST_CALL_TRANSACTION + 173;
        static final int TRANSACTION_setAudioOutputMode = IBinder.FIRST_CALL_TRANSACTION + 174;
        static final int TRANSACTION_getAudioOutputMode = IBinder.FIRST_CALL_TRANSACTION + 175;
        static final int TRANSACTION_getUnicableSetting = IBinder.FIRST_CALL_TRANSACTION + 176;
        static final int TRANSACTION_setUpdateNameEnable = IBinder.FIRST_CALL_TRANSACTION + 177;
        static final int TRANSACTION_getUpdateNameEnable = IBinder.FIRST_CALL_TRANSACTION + 178;
        static final int TRANSACTION_switchLoopThrough = IBinder.FIRST_CALL_TRANSACTION + 179;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 180;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 181;

        public static class Proxy implements IDVBService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getVersionType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersionType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setVersionType(int tp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tp);
                    mRemote.transact(Stub.TRANSACTION_setVersionType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInterfaceVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getInterfaceVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getSrvSrcByDVBType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSrvSrcByDVBType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDvbMode(boolean dvbMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dvbMode ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setDvbMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean gotTDT() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_gotTDT, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTDTTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTDTTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isBlocked() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBlocked, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isPvrPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPvrPlaying, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRecording, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isTimeShifting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isTimeShifting, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setScreenmode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setScreenmode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getScreenmode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getScreenmode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setLockPassword(String passwd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(passwd);
                    mRemote.transact(Stub.TRANSACTION_setLockPassword, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setFrontendPara(int type, DVBSatelliteParameter sp, DVBFrontEndPara fp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    if (sp != null) {
                        _data.writeInt(1);
                        sp.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (fp != null) {
                        _data.writeInt(1);
                        fp.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setFrontendPara, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLoopthroughInSuspend(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLoopthroughInSuspend, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setvoltage(int voltage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(voltage);
                    mRemote.transact(Stub.TRANSACTION_setvoltage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setComboVoltage1(int voltage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(voltage);
                    mRemote.transact(Stub.TRANSACTION_setComboVoltage1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setComboVoltage2(int voltage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(voltage);
                    mRemote.transact(Stub.TRANSACTION_setComboVoltage2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void set22k(int fe_sec_22k) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(fe_sec_22k);
                    mRemote.transact(Stub.TRANSACTION_set22k, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendRotorCommand(int command, String parameter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(command);
                    _data.writeString(parameter);
                    mRemote.transact(Stub.TRANSACTION_sendRotorCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTunerStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTunerStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAntennaType(int anttype) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anttype);
                    mRemote.transact(Stub.TRANSACTION_setAntennaType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAntennaType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAntennaType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getVoltage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVoltage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getGitVerInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGitVerInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getGitBuildTimeInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGitBuildTimeInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getGitBuildNameInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGitBuildNameInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getGitChanedTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getGitChanedTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String ciPlusGetGitVer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_ciPlusGetGitVer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String ciPlusGetGitBuildTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_ciPlusGetGitBuildTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String ciPlusGetGitChangeTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_ciPlusGetGitChangeTime, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int requestService(int db_srv_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_srv_id);
                    mRemote.transact(Stub.TRANSACTION_requestService, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void playByServiceID(int service_id, boolean lock_check, String aud_language) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(service_id);
                    _data.writeInt(lock_check ? 1 : 0);
                    _data.writeString(aud_language);
                    mRemote.transact(Stub.TRANSACTION_playByServiceID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playByServiceNumber(int src, int netid, int num, boolean lock_check, String aud_language) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(src);
                    _data.writeInt(netid);
                    _data.writeInt(num);
                    _data.writeInt(lock_check ? 1 : 0);
                    _data.writeString(aud_language);
                    mRemote.transact(Stub.TRANSACTION_playByServiceNumber, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPlaying(boolean reset_ts) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reset_ts ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stopPlaying, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playServiceAndStayAudioOutput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_playServiceAndStayAudioOutput, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCAServerAdrress(String iP, String port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(iP);
                    _data.writeString(port);
                    mRemote.transact(Stub.TRANSACTION_setCAServerAdrress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCAServerIP() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCAServerIP, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getCAServerPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCAServerPort, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getCAVmxID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCAVmxID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void openSafeViewCA() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openSafeViewCA, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setClearVideoBufferModeForStopPlaying(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setClearVideoBufferModeForStopPlaying, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearVideoBuffer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearVideoBuffer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void destroyScan() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_destroyScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentServiceID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentServiceID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCurrentServiceType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentServiceType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCurrentServiceNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentServiceNumber, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void switchCurrentAudio(int aud_idx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(aud_idx);
                    mRemote.transact(Stub.TRANSACTION_switchCurrentAudio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void switchPriorityAudioLanguage(int aud_index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(aud_index);
                    mRemote.transact(Stub.TRANSACTION_switchPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startPVR(int recid, String dynamicFilePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(recid);
                    _data.writeString(dynamicFilePath);
                    mRemote.transact(Stub.TRANSACTION_startPVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPVR(boolean playLastService) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playLastService ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stopPVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pausePVR() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pausePVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumePVR() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resumePVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void backwardPVR(int speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(speed);
                    mRemote.transact(Stub.TRANSACTION_backwardPVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forwardPVR(int speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(speed);
                    mRemote.transact(Stub.TRANSACTION_forwardPVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekPVR(int pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pos);
                    mRemote.transact(Stub.TRANSACTION_seekPVR, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean addServiceTimer(int start, int duration, int repeat, int week_days, int service_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(start);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(week_days);
                    _data.writeInt(service_id);
                    mRemote.transact(Stub.TRANSACTION_addServiceTimer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean addEventTimer(int start, int duration, int repeat, int week_days, int event_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(start);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(week_days);
                    _data.writeInt(event_id);
                    mRemote.transact(Stub.TRANSACTION_addEventTimer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void recordByServiceID(int service_id, int start_time, int duration, int repeat, int weeks, boolean deemux_record_disable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(service_id);
                    _data.writeInt(start_time);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(weeks);
                    _data.writeInt(deemux_record_disable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_recordByServiceID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordByEventID(int evt_id, int start_time, int duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(evt_id);
                    _data.writeInt(start_time);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_recordByEventID, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void modifyCurrentRecordDuration(int duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_modifyCurrentRecordDuration, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean timerModifyCurrentDuration(int duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_timerModifyCurrentDuration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int timerGetCurrentTotalDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_timerGetCurrentTotalDuration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCurrentRecordTotalDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentRecordTotalDuration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopRecording, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRecordDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRecordDuration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean deleteTimer(int db_timer_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_timer_id);
                    mRemote.transact(Stub.TRANSACTION_deleteTimer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean modifyTimer(int db_timer_id, int timer_type, int start_time, int duration, int repeat, int weekdays, int db_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_timer_id);
                    _data.writeInt(timer_type);
                    _data.writeInt(start_time);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(weekdays);
                    _data.writeInt(db_id);
                    mRemote.transact(Stub.TRANSACTION_modifyTimer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int timerGetCollision(int timer_id, int start, int duration, int repeat, int weekdays, int tmr_mode, int db_srv_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timer_id);
                    _data.writeInt(start);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(weekdays);
                    _data.writeInt(tmr_mode);
                    _data.writeInt(db_srv_id);
                    mRemote.transact(Stub.TRANSACTION_timerGetCollision, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean timerCancelRecord(int db_rec_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_rec_id);
                    mRemote.transact(Stub.TRANSACTION_timerCancelRecord, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean timerStopPlay() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_timerStopPlay, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setTimeShiftingDuration(int dura_in_s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dura_in_s);
                    mRemote.transact(Stub.TRANSACTION_setTimeShiftingDuration, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTimeShiftingDuration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTimeShiftingDuration, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void backwardTimeShifting(int speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(speed);
                    mRemote.transact(Stub.TRANSACTION_backwardTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forwardTimeShifting(int speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(speed);
                    mRemote.transact(Stub.TRANSACTION_forwardTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seekTimeShifting(int pos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pos);
                    mRemote.transact(Stub.TRANSACTION_seekTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getTimeShiftingInfo(DVBTimeShiftingInfo pInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTimeShiftingInfo, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        pInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void pauseTimeShifting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resumeTimeShifting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resumeTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startTimeShifting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playTimeShifting() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_playTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void switchTimeshiftPVRAudio(int audioPid, int audioFormat, boolean changeDb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(audioPid);
                    _data.writeInt(audioFormat);
                    _data.writeInt(changeDb ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_switchTimeshiftPVRAudio, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopTimeShifting(boolean playLastChannel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(playLastChannel ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stopTimeShifting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int recBookGetCollision(int db_rec_id, int start, int duration, int repeat, int weekdays, int tmr_mode, int db_srv_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_rec_id);
                    _data.writeInt(start);
                    _data.writeInt(duration);
                    _data.writeInt(repeat);
                    _data.writeInt(weekdays);
                    _data.writeInt(tmr_mode);
                    _data.writeInt(db_srv_id);
                    mRemote.transact(Stub.TRANSACTION_recBookGetCollision, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerEPGNotifyServices(int[] db_srv_ids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(db_srv_ids);
                    mRemote.transact(Stub.TRANSACTION_registerEPGNotifyServices, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordModify(int db_rec_id, int rec_type, int db_id, int start_time, int duration, int rep_mode, int weekdays) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_rec_id);
                    _data.writeInt(rec_type);
                    _data.writeInt(db_id);
                    _data.writeInt(start_time);
                    _data.writeInt(duration);
                    _data.writeInt(rep_mode);
                    _data.writeInt(weekdays);
                    mRemote.transact(Stub.TRANSACTION_recordModify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordDel(int db_rec_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_rec_id);
                    mRemote.transact(Stub.TRANSACTION_recordDel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordCancel(int db_rec_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_rec_id);
                    mRemote.transact(Stub.TRANSACTION_recordCancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordPlaying(int db_srv_id, int duration, boolean deemux_record_disable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(db_srv_id);
                    _data.writeInt(duration);
                    _data.writeInt(deemux_record_disable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_recordPlaying, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cableScanSetNetworkId(int network_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(network_id);
                    mRemote.transact(Stub.TRANSACTION_cableScanSetNetworkId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ciEnterMenu(int slot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    mRemote.transact(Stub.TRANSACTION_ciEnterMenu, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ciCloseMenu(int slot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    mRemote.transact(Stub.TRANSACTION_ciCloseMenu, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ciInputMenu(int slot, String reply) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    _data.writeString(reply);
                    mRemote.transact(Stub.TRANSACTION_ciInputMenu, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ciInputEnq(int slot, String reply) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    _data.writeString(reply);
                    mRemote.transact(Stub.TRANSACTION_ciInputEnq, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String ciGetSlotName(int slot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    mRemote.transact(Stub.TRANSACTION_ciGetSlotName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void ciSetPassthrough(int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flag);
                    mRemote.transact(Stub.TRANSACTION_ciSetPassthrough, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean dscOpen() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_dscOpen, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean dscSetKey(byte[] key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(key);
                    mRemote.transact(Stub.TRANSACTION_dscSetKey, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void dscSetPara(int type, int index, byte[] value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(index);
                    _data.writeByteArray(value);
                    mRemote.transact(Stub.TRANSACTION_dscSetPara, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean dscSetPids(int pid1, int pid2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid1);
                    _data.writeInt(pid2);
                    mRemote.transact(Stub.TRANSACTION_dscSetPids, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean dscClose() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_dscClose, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void resumeMonitor() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resumeMonitor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pauseMonitor() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseMonitor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startScan(int standard, int scan_mode, List<DVBFrontEndPara> start_paras, List<DVBFrontEndPara> analog_freqs, int sort_method, DVBSatelliteParameter pSatelPara, String country, int sat_order, int vpid, int apid, int pcrpid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(standard);
                    _data.writeInt(scan_mode);
                    _data.writeTypedList(start_paras);
                    _data.writeTypedList(analog_freqs);
                    _data.writeInt(sort_method);
                    if (pSatelPara != null) {
                        _data.writeInt(1);
                        pSatelPara.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(country);
                    _data.writeInt(sat_order);
                    _data.writeInt(vpid);
                    _data.writeInt(apid);
                    _data.writeInt(pcrpid);
                    mRemote.transact(Stub.TRANSACTION_startScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopScan(boolean store, boolean commit) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(store ? 1 : 0);
                    _data.writeInt(commit ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stopScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getFrontendSignalInfo(DVBFrontendSignalInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getFrontendSignalInfo, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        info.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void showOSD() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_showOSD, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDBVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDBVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getParentalRating() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getParentalRating, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setParentalRating(int age) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(age);
                    mRemote.transact(Stub.TRANSACTION_setParentalRating, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resetRotorStatusCache() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetRotorStatusCache, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getLnbVoltageStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLnbVoltageStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void increasedLnbVoltage(boolean is_increased_lnb_voltage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(is_increased_lnb_voltage ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_increasedLnbVoltage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forceParentalRatingCheck() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_forceParentalRatingCheck, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setConfig(String id, TVConfigValue value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    if (value != null) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public TVConfigValue getConfig(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                TVConfigValue _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    mRemote.transact(Stub.TRANSACTION_getConfig, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt() != 0) ? TVConfigValue.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void enableVideoBlackout(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_enableVideoBlackout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncDatabase(String path, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_syncDatabase, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoOuputMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setVideoOuputMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoWindow(int x1, int y1, int dw, int dh) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x1);
                    _data.writeInt(y1);
                    _data.writeInt(dw);
                    _data.writeInt(dh);
                    mRemote.transact(Stub.TRANSACTION_setVideoWindow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDVBTimeMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setDVBTimeMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDVBTimeMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDVBTimeMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int preloadDBFromSatInfo(List<DVBSatInfo> satInfos) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(satInfos);
                    mRemote.transact(Stub.TRANSACTION_preloadDBFromSatInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setOkListSortMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setOkListSortMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getOkListSortMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getOkListSortMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setVideoContrast(int contrast) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contrast);
                    mRemote.transact(Stub.TRANSACTION_setVideoContrast, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoBrightness(int brightness) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(brightness);
                    mRemote.transact(Stub.TRANSACTION_setVideoBrightness, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoSaturation(int saturation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(saturation);
                    mRemote.transact(Stub.TRANSACTION_setVideoSaturation, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVideoDisable(boolean disable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(disable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setVideoDisable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSubtitleStatus(boolean status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setSubtitleStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getSubtitleStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubtitleStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSubtitleType(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_setSubtitleType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSubtitleType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubtitleType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSubtitleRegionNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubtitleRegionNames, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSubtitleRegionFullNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubtitleRegionFullNames, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSubtitleRegion(int region) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(region);
                    mRemote.transact(Stub.TRANSACTION_setSubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSubtitleRegion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTeletextRegionID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTeletextRegionID, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void enable_color_key(int osd_color_key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(osd_color_key);
                    mRemote.transact(Stub.TRANSACTION_enable_color_key, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disable_color_key() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_disable_color_key, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTeletextRegionName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTeletextRegionName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getTeletextRegion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTeletextRegion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setTeletextRegion(int region) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(region);
                    mRemote.transact(Stub.TRANSACTION_setTeletextRegion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLcnStatus(boolean status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLcnStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getLcnStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLcnStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setLcnStatusDefaultValue(boolean value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLcnStatusDefaultValue, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getCurrentPriorityAudioLanguage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setFirstPriorityAudioLanguage(int audio_index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(audio_index);
                    mRemote.transact(Stub.TRANSACTION_setFirstPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getFirstPriorityAudioLanguage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFirstPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getFirstPriorityAudioLanguageIndex() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFirstPriorityAudioLanguageIndex, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSencondPriorityAudioLanguage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSencondPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSencondPriorityAudioLanguage(int audio_index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(audio_index);
                    mRemote.transact(Stub.TRANSACTION_setSencondPriorityAudioLanguage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSencondPriorityAudioLanguageIndex() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSencondPriorityAudioLanguageIndex, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getPriorityAudioLanguages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPriorityAudioLanguages, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setFirstPrioritySubtitleRegion(int subtitle_region) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(subtitle_region);
                    mRemote.transact(Stub.TRANSACTION_setFirstPrioritySubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSencondPrioritySubtitleRegion(int subtitle_region) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(subtitle_region);
                    mRemote.transact(Stub.TRANSACTION_setSencondPrioritySubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getFirstPrioritySubtitleRegion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFirstPrioritySubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getSencondPrioritySubtitleRegion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSencondPrioritySubtitleRegion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setISO639_2Region(String iso639_2_region) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(iso639_2_region);
                    mRemote.transact(Stub.TRANSACTION_setISO639_2Region, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getISO639_2Region() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getISO639_2Region, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getVersionNo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVersionNo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setRecorderStorePath(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_setRecorderStorePath, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getRecorderStorePath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRecorderStorePath, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void clearCacheData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearCacheData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAVSync(boolean enAVSync) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enAVSync ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setAVSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getSwitchChannelMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSwitchChannelMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSwitchChannelMode(boolean isStaticFrameMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isStaticFrameMode ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setSwitchChannelMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setUnicableSetting(DVBUnicableSetting unicableSetting) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (unicableSetting != null) {
                        _data.writeInt(1);
                        unicableSetting.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setUnicableSetting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isAVScrambled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isAVScrambled, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setUpdateSysTimeStatus(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setUpdateSysTimeStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getUpdateSysTimeStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUpdateSysTimeStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAudioOutputMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setAudioOutputMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAudioOutputMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAudioOutputMode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getUnicableSetting(DVBUnicableSetting para) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (para != null) {
                        _data.writeInt(1);
                        para.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_getUnicableSetting, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        para.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setUpdateNameEnable(boolean en) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(en ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setUpdateNameEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getUpdateNameEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUpdateNameEnable, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void switchLoopThrough(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_switchLoopThrough, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IDVBServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IDVBServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
