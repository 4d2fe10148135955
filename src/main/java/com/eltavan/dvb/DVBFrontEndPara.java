package com.eltavan.dvb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tuning parameters sent over Binder as 17 ints in a fixed order. A new field must be added to the
 * copy constructor, readFromParcel and writeToParcel alike.
 */
public class DVBFrontEndPara implements Parcelable
{
	//frontend status
	public final static int HAS_SIGNAL = 0x01;   /*found something above the noise level */
	/**
	 * The status values are single bits and combine. For example, HAS_SIGNAL | HAS_CARRIER |
	 * HAS_LOCK is 0x13.
	 */
	public final static int HAS_CARRIER = 0x02;  /*found a DVB signal  */
	public final static int HAS_VITERBI = 0x04;  /*FEC is stable  */
	public final static int HAS_SYNC  = 0x08;    /*found sync bytes  */
	public final static int HAS_LOCK  = 0x10;    /*everything's working... */
	public final static int TIMEDOUT  = 0x20;    /*fe timeout */
	public final static int REINIT  = 0x40;      /*fe init */

	//signal polar
	public final static int POLAR_V = 0x00;   /*vpolar for dvbs  */
	public final static int POLAR_H = 0x01;  /*hpolar for dvbs  */	

	//signal modulation
	public final static int QPSK = 0;   /*qpsk  */
	/**
	 * Modulation values are codes, so QAM_64 is 3, not 64. They overlap the TYPE_ codes, and the
	 * field being read decides which set applies.
	 */
	public final static int QAM_16 = 1;   /*qam_16  */
	public final static int QAM_32 = 2;   /*qam_32  */
	public final static int QAM_64 = 3;   /*qam_64  */
	public final static int QAM_128 = 4;   /*qam_128  */
	public final static int QAM_256 = 5;   /*qam_256  */
	public final static int QAM_AUTO = 6;   /*auto  */
	public final static int VSB_8 = 7;   /*vsb_8  */
	public final static int VSB_16 = 8;   /*vsb_16  */
	public final static int APSK_8 = 9;   /*apsk_8  */
	public final static int APSK_16 = 10;   /*apsk_16  */
	public final static int APSK_32 = 11;   /*apsk_32  */
	public final static int DQPSK = 12;   /*dqpsk  */

	//TV Signal
	public final static int TYPE_QPSK = 0;   /*dvb-s  */
	/**
	 * The signal type codes reuse 0 to 3, the same numbers as the first modulation codes.
	 */
	public final static int TYPE_QAM = 1;   /*dvb-c  */
	public final static int TYPE_OFDM = 2;   /*dvb-t  */
	public final static int TYPE_ATSC = 3;   /*atsc  */

	//fec
	public final static int  FEC_NONE = 0;    /*no forward error correction that fun...*/
	/**
	 * FEC codes are not ordered by rate. FEC_AUTO is 0x9, while FEC_3_5 and FEC_9_10 come after it
	 * as 0xa and 0xb.
	 */
	public final static int  FEC_1_2 = 0x1;  /*forward error correction 1/2  */
	public final static int  FEC_2_3 = 0x2;  /*forward error correction 2/3  */
	public final static int  FEC_3_4 = 0x3;  /*forward error correction 3/4  */
	public final static int  FEC_4_5 = 0x4;  /*forward error correction 4/5  */
	public final static int  FEC_5_6 = 0x5;  /*forward error correction 5/6  */
	public final static int  FEC_6_7 = 0x6;  /*forward error correction 6/7  */
	public final static int  FEC_7_8 = 0x7;  /*forward error correction 7/8  */
	public final static int  FEC_8_9 = 0x8;  /*forward error correction 8/9  */
	public final static int  FEC_AUTO = 0x9; /*forward error correction auto */
	public final static int  FEC_3_5 = 0xa; /*forward error correction 3/5   */
	public final static int  FEC_9_10 = 0xb; /*forward error correction 9/10  */

	//guard interval
	public final static int  GUARD_INTERVAL_1_32 = 0x0;	/*guard interval 1/32						  */
	/**
	 * Guard interval codes count up as the fraction grows, for example 1/8 is 0x2.
	 */
	public final static int  GUARD_INTERVAL_1_16 = 0x1;	/*guard interval 1/16						  */
	public final static int  GUARD_INTERVAL_1_8  = 0x2;	/*guard interval 1/8						  */
	public final static int  GUARD_INTERVAL_1_4  = 0x3;	/*guard interval 1/4						  */
	public final static int  GUARD_INTERVAL_AUTO = 0x4;  /*guard interval auto   */

	//transmission mode
	public final static int  TRANSMISSION_MODE_2K   = 0x0;	/*transmission mode 2k						  */
	/**
	 * TRANSMISSION_MODE_4K is 0x3, placed after AUTO, so these codes do not follow carrier count.
	 */
	public final static int  TRANSMISSION_MODE_8K   = 0x1; /*transmission mode 8k						  */
	public final static int  TRANSMISSION_MODE_AUTO = 0x2; /*transmission mode auto 					  */
	public final static int  TRANSMISSION_MODE_4K   = 0x3; /*transmission mode 4k						  */

	//hierarchy
	public final static int  HIERARCHY_NONE = 0x0;	  /*hierarchy none  */
	/**
	 * HIERARCHY_4 is 0x3, so these values are codes, not the hierarchy number.
	 */
	public final static int  HIERARCHY_1  = 0x1;      /*hierarchy 1   */
	public final static int  HIERARCHY_2  = 0x2;      /*hierarchy 2   */
	public final static int  HIERARCHY_4  = 0x3;      /*hierarchy 4   */
	public final static int  HIERARCHY_AUTO = 0x4;    /*hierarchy auto  */

	//spectral_inversion
	public final static int  INVERSION_OFF  = 0x0; 		  /*  spectral_inversion off*/
	public final static int  INVERSION_ON   = 0x1; 		  /*  spectral_inversion on*/
	public final static int  INVERSION_AUTO = 0x2; 		  /*  spectral_inversion auto*/

	//dvbt usage
	public final static int  DVB_T_FLAG   = 0x0;    	  /*  dvb t tuner*/
	public final static int  DVB_T2_FLAG  = 0x1;    	  /*  dvb t2 tuner*/
	public final static int  DVB_T_T2_FLAG = 0x2;    	  /*  dvb t_t2 tuner*/

	//bandwidth
	public final static int  BANDWIDTH_8_MHZ = 0;
	/**
	 * The bandwidth code grows as the MHz value falls: 8 MHz is 0 and 6 MHz is 2.
	 */
	public final static int  BANDWIDTH_7_MHZ = 1;
	public final static int  BANDWIDTH_6_MHZ = 2;
	public final static int  BANDWIDTH_AUTO	 = 3;

    static public final Parcelable.Creator<DVBFrontEndPara> CREATOR
    = new Parcelable.Creator<DVBFrontEndPara>() {
        public DVBFrontEndPara createFromParcel(Parcel in) {
            return new DVBFrontEndPara(in);
        }
        public DVBFrontEndPara[] newArray(int size) {
            return new DVBFrontEndPara[size];
        }
    };

    public int frequency;
    public int inversion;
    public int symbol_rate;
    public int fec_inner;
    public int modulation;
    public int bandwidth;
    public int code_rate_HP;
    public int code_rate_LP;
	public int constellation;
	public int transmission_mode;
	public int guard_interval;
	public int hierarchy_information;
    public int polarisation;
    public int dvbt_flag;

    public int ts_id;
    public int network_id;
    public int dvbs2_flag;
    /**
     * All fields start at 0, which reads as INVERSION_OFF, FEC_NONE, QPSK, BANDWIDTH_8_MHZ and
     * DVB_T_FLAG.
     */
    public DVBFrontEndPara() {
    }

    public DVBFrontEndPara(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies all 17 fields one by one. para must not be null.
     */
    public DVBFrontEndPara(DVBFrontEndPara para) {
        this.frequency         = para.frequency        ;
        this.inversion         = para.inversion        ;
        this.symbol_rate       = para.symbol_rate      ;
        this.fec_inner         = para.fec_inner        ;
        this.modulation        = para.modulation       ;
        this.bandwidth         = para.bandwidth        ;
        this.code_rate_HP      = para.code_rate_HP     ;
        this.code_rate_LP      = para.code_rate_LP     ;
        this.constellation     = para.constellation    ;
        this.transmission_mode = para.transmission_mode;
        this.guard_interval    = para.guard_interval   ;
        this.hierarchy_information = para.hierarchy_information;
        this.polarisation      = para.polarisation     ;
        this.dvbt_flag         = para.dvbt_flag        ;

        this.ts_id = para.ts_id;
        this.network_id = para.network_id;
        this.dvbs2_flag = para.dvbs2_flag;
    }    

    public static Parcelable.Creator<DVBFrontEndPara> getCreator() {
        return CREATOR;
    }
    
    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the 17 ints in exactly the order writeToParcel writes them. Any mismatch shifts every
     * later field.
     */
    public void readFromParcel(Parcel in) {
        frequency         = in.readInt();
        inversion         = in.readInt();
        symbol_rate       = in.readInt();
        fec_inner         = in.readInt();
        modulation        = in.readInt();
        bandwidth         = in.readInt();
        code_rate_HP      = in.readInt();
        code_rate_LP      = in.readInt();
        constellation     = in.readInt();
        transmission_mode = in.readInt();
        guard_interval    = in.readInt();
        hierarchy_information = in.readInt();
        polarisation      = in.readInt();
        dvbt_flag         = in.readInt();
        ts_id             = in.readInt();
        network_id        = in.readInt();
        dvbs2_flag        = in.readInt();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(frequency        );
        out.writeInt(inversion        );
        out.writeInt(symbol_rate      );
        out.writeInt(fec_inner        );
        out.writeInt(modulation       );
        out.writeInt(bandwidth        );
        out.writeInt(code_rate_HP     );
        out.writeInt(code_rate_LP     );
        out.writeInt(constellation    );
        out.writeInt(transmission_mode);
        out.writeInt(guard_interval   );
        out.writeInt(hierarchy_information);
        out.writeInt(polarisation     );
        out.writeInt(dvbt_flag        );
        out.writeInt(ts_id            );
        out.writeInt(network_id       );
        out.writeInt(dvbs2_flag       );
    }
}
