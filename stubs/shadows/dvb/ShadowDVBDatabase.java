// Stand-in for the native channel database library (jnidvbdatabase): on init it creates the tables the
// native DVB middleware keeps (services, transponders, events, records, timers...) when they are
// missing, and hands the open database to the other device stand-ins of this package.
package shadows.dvb;

import android.database.sqlite.SQLiteDatabase;

import com.eltavan.dvbmw.DVBDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DVBDatabase.class)
public class ShadowDVBDatabase {

    static final String[] SCHEMA = {
        "create table if not exists net_table(db_id integer primary key autoincrement, src int, network_id int,"
            + " name text)",
        "create table if not exists ts_table(db_id integer primary key autoincrement, src int, db_net_id int,"
            + " ts_id int, freq int, symb int, mod int, bw int, snr int, ber int, strength int, db_sat_para_id int"
            + " default -1, polar int default -1, dvbt_flag int default 0, std int default 0, flags int default 0)",
        "create table if not exists srv_table(db_id integer primary key autoincrement, src int, db_net_id int"
            + " default -1, db_ts_id int, db_sat_para_id int default -1, name blob, service_id int, service_type int,"
            + " eit_schedule_flag int default 0, eit_pf_flag int default 0, running_status int default 0,"
            + " free_ca_mode int default 0, volume int default 50, aud_track int default 0, pmt_pid int default 0x1fff,"
            + " vid_pid int default 0x1fff, vid_fmt int default -1, pcr_pid int default 0x1fff, aud_pids text default '',"
            + " aud_fmts text default '', aud_langs text default '', current_aud int default -1,"
            + " sub_pids text default '', sub_types text default '', sub_composition_page_ids text default '',"
            + " sub_ancillary_page_ids text default '', sub_langs text default '', current_sub int default -1,"
            + " ttx_pids text default '', ttx_types text default '', ttx_magazine_nos text default '',"
            + " ttx_page_nos text default '', ttx_langs text default '', current_ttx int default -1,"
            + " chan_num int default 0, chan_order int default 0, lcn int default -1, sd_lcn int default -1,"
            + " hd_lcn int default -1, default_chan_num int default -1, major_chan_num int default 0,"
            + " minor_chan_num int default 0, access_controlled int default 0, hidden int default 0,"
            + " hide_guide int default 0, source_id int default 0, skip int default 0, lock int default 0,"
            + " favor int default 0, provider_name text default '', scrambled_flag int default 0,"
            + " dvbt2_plp_id int default 0, parental_rating int default 0, lcn_visiable int default 1,"
            + " hd int default 0, one_seg int default 0, target_region int default 0, ca_systems text default '',"
            + " tunner_select int default 0)",
        "create table if not exists evt_table(db_id integer primary key autoincrement, src int, db_net_id int,"
            + " db_ts_id int, db_srv_id int, event_id int, name text, start int, end int, descr text,"
            + " ext_descr text default '', nibble_level int default 0, db_dimension_ids text default '',"
            + " rating_values text default '', parental_rating int default 0, sub_flag int default 0,"
            + " sub_status int default 0, source_id int default 0)",
        "create table if not exists bouq_table(db_id integer primary key autoincrement, name text, bouq_id int)",
        "create table if not exists rec_table(db_id integer primary key autoincrement, fend_no int, dvr_no int,"
            + " db_ts_id int, db_srv_id int, db_evt_id int, status int default 0, start int, duration int,"
            + " rec_type int default 0, srv_name text, evt_name text, file_name text, vid_pid int, vid_fmt int,"
            + " aud_pids text, aud_fmts text, aud_languages text, sub_pids text, sub_types text,"
            + " sub_composition_page_ids text, sub_ancillary_page_ids text, sub_languages text, ttx_pids text,"
            + " ttx_types text, ttx_magazine_numbers text, ttx_page_numbers text, ttx_languages text,"
            + " srv_lock int default 0, parental_rating int default 0, rec_reserveInt1 int default 0,"
            + " from_storage text default '')",
        "create table if not exists grp_table(db_id integer primary key autoincrement, name text)",
        "create table if not exists grp_map_table(db_id integer primary key autoincrement, db_srv_id int,"
            + " db_grp_id int)",
        "create table if not exists subtitle_table(db_id integer primary key autoincrement, db_srv_id int, pid int,"
            + " type int, composition_page_id int, ancillary_page_id int, language text)",
        "create table if not exists teletext_table(db_id integer primary key autoincrement, db_srv_id int, pid int,"
            + " type int, magazine_number int, page_number int, language text)",
        "create table if not exists dimension_table(db_id integer primary key autoincrement, index_j int,"
            + " rating_region int, graduated_scale int, name text, indicator int, locked0 int default 0,"
            + " locked1 int default 0, locked2 int default 0, locked3 int default 0, locked4 int default 0,"
            + " locked5 int default 0, locked6 int default 0, locked7 int default 0, locked8 int default 0,"
            + " locked9 int default 0, locked10 int default 0, locked11 int default 0, locked12 int default 0,"
            + " locked13 int default 0, locked14 int default 0, locked15 int default 0, locked16 int default 0,"
            + " locked17 int default 0, locked18 int default 0)",
        "create table if not exists sat_para_table(db_id integer primary key autoincrement, sat_name text,"
            + " lnb_num int default 0, lof_hi int, lof_lo int, lof_threshold int, signal_22khz int, voltage int,"
            + " motor_num int default 0, pos_num int default 0, lo_direction int default 0, la_direction int default 0,"
            + " longitude real default 0, latitude real default 0, sat_longitude real default 0,"
            + " diseqc_mode int default 0, tone_burst int default 0, committed_cmd int default 0,"
            + " uncommitted_cmd int default 0, repeat_count int default 0, cmd_order int default 0,"
            + " fast_diseqc int default 0, sequence_repeat int default 0, if_channel_idx int default 0,"
            + " tunner_select int default 0)",
        "create table if not exists timer_table(db_id integer primary key autoincrement, db_srv_id int,"
            + " db_ts_id int default -1, db_evt_id int default -1, start int, duration int, repeat int,"
            + " week_days int, tmr_mode int, status int default 0)",
    };

    @Implementation
    protected int native_db_init2(SQLiteDatabase db, String target_path) {
        return init(db);
    }

    @Implementation
    protected int native_db_init(SQLiteDatabase db) {
        return init(db);
    }

    @Implementation
    protected int native_db_exit2() {
        return 0;
    }

    @Implementation
    protected static void native_db_sync() {
    }

    private static int init(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        DvbAir.db = db;
        return 1;
    }
}
