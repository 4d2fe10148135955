/*
 * Maps a three-character code to a display string through two independent lookups that share no
 * state and never call each other. The first returns an upper-case short name, and many codes fall
 * through to the same name. The second returns a longer string for each listed code. The two
 * differ in what an unmatched code yields: an empty string from the first and null from the
 * second. Codes are matched exactly and case-sensitively. A null argument throws
 * NullPointerException in both methods, because a switch on a null String does.
 */
package com.galdato.shell.settings.bluetooth.util;

public class BLEUtil {
	/**
	 * Stacked case labels fall through to one assignment, so several codes share a name. For
	 * example, "KYK" reaches the same assignment as "SAM" after passing the labels above it in
	 * that group.
	 */
	public static String ConvertVendorName(String vendor){
		// This initial "" is what any unlisted code returns, since the switch has no default
		// branch.
		String name ="";
		switch(vendor){
			// "SON", "SNY" and "SER" all reach the assignment below. The break then stops control
			// from falling into the next group, and without it the next group's name would
			// overwrite this one.
			case "SON":
			case "SNY":
			case "SER":
				name="SONY";
				break;
			case "SAM":
			case "SKT":
			case "SSE":
			case "STN":
			case "SEM":
			case "KYK":
				name="SAMSUNG";
				break;
			// "GSM" and "LGD" share one name here, while the second method returns a distinct
			// string for each, so the two lookups do not group codes the same way.
			case "LGD":
			case "GSM":
			case "LGS":
				name="LG";
				break;
			case "IPI":
			case "NEC":
			case "PBN":
				name="NEC";
				break;
			case "TOS":
			case "TSB":
			case "LCD":
			case "TAI":
			case "TTP":
			case "TLI":
			case "PCS":
			case "TGC":
				name="TOSHIBA";
				break;
			case "VIZ":
				name="VIZIO";
				break;
			case "PSC":
			case "PCA":
			case "PHE":
			case "PHS":
			case "PHL":
				name="PHILIPS";
				break;
			case "BPU":
			case "INZ":
			case "VPR":
				name="BEST";
				break;
			case "DEL":
			case "DLL":
				name="DELL";
				break;
			case "SZM":
				name="MTC";
				break;
			case "WDE":
				name="WESTINGHOUSE";
				break;
			case "DTO":
			case "STM":
			case "TCR":
				name="THOMSON";
				break;
			case "EPI":
				name="ENVISION";
				break;
			case "CHO":
			case "CHD":
			case "CHG":
				name="CHANGHONG";
				break;
			case "TAA":
			case "TDD":
				name="TANDBERG";
				break;
			case "CRC":
				name="CONRAC";
				break;
			case "BNO":
				name="BANG & OLUFSEN";
				break;
			case "LCI":
				name="LITEON";
				break;
			case "LOE":
				name="LOEWE";
				break;
			case "PRA":
				name="PRO 2";
				break;
			case "SDE":
				name="SHERWOOD";
				break;
			case "TCE":
				name="CENTURY";
				break;
			case "SOY":
				name="SOYO";
				break;
			case "BEK":
				name="BEKO";
				break;
			case "COB":
				name="COBY";
				break;
			case "JKC":
			case "KWD":
				name="KENWOOD";
				break;
			case "NAD":
				name="NAD";
				break;
			case "MJI":
				name="MARANTZ";
				break;
			case "TDY":
				name="TANDY";
				break;
			case "KPC":
			case "PPC":
			case "PRG":
			case "PXC":
			case "PNX":
				name="PHOENIX";
				break;
			case "DDE":
			case "DWE":
				name="DAEWOO";
				break;
			case "VDA":
			case "VCJ":
				name="VICTOR";
				break;
			// Nine labels share this group, the largest in the switch. A new code must be added as
			// a label to exactly one group, because a label repeated within one switch does not
			// compile.
			case "FTL":
			case "FPE":
			case "FUJ":
			case "FJS":
			case "FJC":
			case "FGL":
			case "FML":
			case "FUS":
			case "FDT":
				name="FUJITSU";
				break;
			case "GDC":
			case "GED":
			case "DGC":
			case "NGC":
			case "GSC":
			case "GIC":
			case "GML":
			case "GTT":
				name="GENERAL";
				break;
			case "GEF":
				name="GE";
				break;
			case "PGS":
				name="PRINCETON";
				break;
			case "GCI":
			case "GWY":
				name="GATEWAY";
				break;
			case "HPN":
				name="HP";
				break;
			case "PRF":
			case "MGE":
			case "SKD":
				name="SCHNEIDER";
				break;
			case "CET":
				name="TEC";
				break;
			case "SGM":
				name="SAGEM";
				break;
			case "ESA":
				name="ELBIT";
				break;
			case "HEC":
				name="HISENSE";
				break;
			case "SIA":
			case "SIE":
			case "SNP":
			case "SDT":
			case "SNI":
				name="SIEMENS";
				break;
			case "PIO":
			case "MSF":
			case "PCI":
				name="PIONEER";
				break;
			case "MOT":
			case "MCL":
			case "MSU":
			case "MCG":
				name="MOTOROLA";
				break;
			case "SKY":
				name="SKY";
				break;
			case "TOP":
			case "ORN":
			case "OEC":
				name="ORION";
				break;
			case "MCE":
				name="METZ";
				break;
			case "PLE":
			case "MDO":
			case "MEI":
				name="PANASONIC";
				break;
			case "MEL":
			case "NMV":
			case "MEE":
				name="MITSUBISHI";
				break;
			case "FNI":
				name="FUNAI";
				break;
			case "CCJ":
			case "CON":
				name="CONTEC";
				break;
			case "GEM":
				name="GEM";
				break;
			case "VIK":
				name="VIKING";
				break;
			case "UEI":
			case "USI":
			case "UET":
			case "UMM":
				name="UNIVERSAL";
				break;
			// Labels are compared as literal text, so the '@' must be present in the input for
			// this case to match.
			case "VQ@":
			case "VSP":
				name="VISION";
				break;
			case "XRO":
				name="XORO";
				break;
			case "HIT":
				name="HITACH";
				break;
			case "OTM":
				name="OPTOMA";
				break;
			case "CEN":
				name="CENTURION";
				break;
			case "RUN":
				name="RUNCO";
				break;
			case "AIS":
			case "ABD":
				name="ALIEN";
				break;
			case "GIP":
				name="PROVISION";
				break;
			case "ISG":
				name="INSIGNIA";
				break;
			case "DXP":
				name="EXPERT";
				break;
			case "PIM":
				name="PRISM";
				break;
			case "NLC":
				name="LEVEL";
				break;
			case "DPL":
				name="DIGITAL PROJECTION";
				break;
			case "FRC":
				name="FORCE";
				break;
			case "PVG":
				name="PROVIEW";
				break;
			case "TRB":
				name="TRIUMPH";
				break;
			case "HMX":
				name="HUMAX";
				break;
			case "SUP":
				name="SUPRA";
				break;
			// "ACR" is grouped here with "CHE", "ANX" and "ALI", but in the second method it
			// shares its string with "API" instead. A code can sit in different groups across the
			// two lookups.
			case "CHE":
			case "ANX":
			case "ACR":
			case "ALI":
				name="ACER";
				break;
			case "SVA":
				name="SVA";
				break;
			case "VSC":
				name="VIEWSONIC";
				break;
			case "ELT":
				name="ELEMENT";
				break;
			case "EHJ":
			case "SEC":
				name="EPSON";
				break;
			case "PAC":
			case "PIE":
			case "PCW":
				name="PACIFIC";
				break;
			case "UMC":
				name="UNITED";
				break;
			case "TNM":
				name="TECNIMAGEN";
				break;
			case "SHP":
			case "SXT":
				name="SHARP";
				break;
			case "NXS":
				name="NEXUS";
				break;
			case "TEA":
			case "TCJ":
				name="TEAC";
				break;
			case "NVI":
				name="NUVISION";
				break;
			case "CLA":
				name="CLARION";
				break;
			case "MAT":
			case "WPA":
				name="MATSUSHITA";
				break;
			case "TRL":
				name="ROYAL";
				break;
			case "SYL":
				name="SYLVANIA";
				break;
			case "TCL":
			case "TOL":
				name="TCL";
				break;
			case "TSD":
				name="TECHNISAT";
				break;
			case "PVI":
			case "SVX":
				name="PRIME";
				break;
			case "MTS":
				name="MULTITECH";
				break;
			case "TCS":
			case "VIB":
				name="TATUNG";
				break;
			case "APM":
				name="MEMORY";
				break;
			case "NOK":
			case "NDS":
			case "NMP":
				name="NOKIA";
				break;
			case "ZDS":
			case "ZSE":
			case "ZGT":
				name="ZENITH";
				break;
			case "SNX":
				name="SONIX";
				break;
			// "SMC" gets a name here that differs from the one it gets from "STN" in this method.
			// The second method returns equal text for "SMC" and "STN", so mixing both lookups can
			// pair one code with unrelated results.
			case "SMC":
				name="STANDARD";
				break;
			case "NWP":
				name="NOVA";
				break;
			case "NCE":
				name="NORCENT";
				break;
			case "JVC":
				name="JVC";
				break;
			case "DAX":
				name="APEX";
				break;
			case "MXL":
				name="MAXELL";
				break;
			case "NCT":
				name="TECHNICA";
				break;
			case "PNR":
				name="PLANAR";
				break;
			case "SPT":
				name="SCEPTRE";
				break;
			case "SPU":
				name="SIM2";
				break;
			case "SSJ":
				name="SANKYO";
				break;
			case "VES":
				name="VESTEL";
				break;
			case "YMH":
				name="YAMAHA";
				break;
			
		}
		// Still "" if no case matched, so callers test for an empty result rather than null.
		return name;
	}

	/**
	 * Each case returns directly, so no break is needed and nothing falls through. Some results
	 * repeat: "API" and "ACR", "STP" and "SPT", and "STN" and "SMC" return equal text. "SNY" gives
	 * a longer string here than the short name the first method gives it.
	 */
	public static String ConvertEdidVendorToStringVender(String vender){
		// As in the first method, a null vender throws before any case is tested, so callers must
		// pass a non-null code.
		switch(vender){
		case "ACR":
			  return "Acer America Corp.";
		case "ADI":
			  return "ADI Corporation";
		case "API":
			  return "Acer America Corp.";
		case "AST":
			  return "AST Research";
		case "AUO":
			  return "AU Optronics";
		case "BMM":
			  return "BMM";
		case "BNQ":
			  return "BenQ Corporation";
		case "BOE":
			  return "BOE Display Technology";
		case "CPL":
			  return "Compal Electronics:Inc.";
		case "CPQ":
			  return "COMPAQ Computer Corp.";
		case "CTX":
			  return "CTX - Chuntex Electronic Co.";
		case "DEC":
			  return "Digital Equipment Corporation";
		case "DEL":
			  return "Dell Computer Corp.";
		case "DPC":
			  return "Delta Electronics:Inc.";
		case "DWE":
			  return "Daewoo Telecom Ltd";
		case "ECS":
			  return "ELITEGROUP Computer Systems";
		case "EPI":
			  return "Envision Peripherals:Inc.";
		case "EIZ":
			  return "EIZO";
		case "FCM":
			  return "Funai Electric Company of Taiwan";
		case "FUS":
			  return "Fujitsu Siemens";
		case "GSM":
			  return "LG Electronics Inc. (GoldStar Technology:Inc.)";
		case "GWY":
			  return "Gateway 2000";
		case "HEI":
			  return "Hyundai Electronics Industries Co.:Ltd.";
		case "HIQ":
			  return "Hyundai ImageQuest";
		case "HSL":
			  return "Hansol Electronics";
		case "HTC":
			  return "Hitachi Ltd. / Nissei Sangyo America Ltd.";
		case "HWP":
			  return "Hewlett Packard";
		case "IBM":
			  return "IBM PC Company";
		case "ICL":
			  return "Fujitsu ICL";
		case "IVM":
			  return "Idek Iiyama North America, Inc.";
		case "KDS":
			  return "KDS USA";
		case "KFC":
			  return "KFC Computek";
		case "LEN":
			  return "Lenovo";
		case "LGD":
			  return "LG Display";
		case "LNK":
			  return "LINK Technologies:Inc.";
		case "LPL":
			  return "LG Philips";
		case "MAX":
			  return "Maxdata Computer GmbH";
		case "MEI":
			  return "Panasonic Comm. & Systems Co.";
		case "MEL":
			  return "Mitsubishi Electronics";
		case "MIR":
			  return "miro Computer Products AG";
		case "MTC":
			  return "MITAC";
		case "NAN":
			  return "NANAO";
		case "NEC":
			  return "NEC Technologies:Inc.";
			case "NOK":
				return "Nokia";
		case "NVD":
			  return "Nvidia";
		case "OQI":
			  return "OPTIQUEST";
		case "PBN":
			  return "Packard Bell";
		case "PCK":
			  return "Daewoo";
		case "PDC":
			  return "Polaroid";
		case "PGS":
			  return "Princeton Graphic Systems";
		case "PHL":
			  return "Philips Consumer Electronics Co.";
		case "SAM":
			  return "Samsung";
		case "SEC":
			  return "Seiko Epson Corporation";
		case "SMC":
			  return "Samtron";
		case "SMI":
			  return "Smile";
		case "SNI":
			  return "Siemens Nixdorf";
		case "SNY":
			  return "Sony Corporation";
		case "SRC":
			  return "Shamrock Technology";
		case "STN":
			  return "Samtron";
		case "STP":
			  return "Sceptre";
		case "SPT":
			  return "Sceptre";
		case "TAT":
			  return "Tatung Co. of America:Inc.";
		case "TRL":
			  return "Royal Information Company";
		case "TSB":
			  return "Toshiba:Inc.";
		case "UNM":
			  return "Unisys Corporation";
		case "VSC":
			  return "ViewSonic Corporation";
		case "WTC":
			  return "Wen Technology";
		case "ZCM":
			  return "Zenith Data Systems";
		case "AOC":
			  return "AOC International (USA) Ltd.";
		case "APP":
			  return "Apple Computer:Inc.";
		case "ART":
			  return "ArtMedia";
		case "ACI":
			  return "Asus (ASUSTeK Computer Inc.)";
		case "ACT":
			  return "Targa";
		case "HIT":
			  return "Hitachi";
		case "AMW":
			  return "AMW";
		case "HSD":
			  return "Hannspree Inc";
		case "IFS":
			  return "InFocus";
		case "IQT":
			  return "Hyundai";
		case "LKM":
			  return "ADLAS / AZALEA";
		case "LTN":
			  return "Lite-On";
		case "MAG":
			  return "MAG InnoVision";
		case "PRT":
			  return "Princeton";
		case "REL":
			  return "Relisys";
	
		}
		// Unlisted codes return null. This includes "SON", which the first method does map, so
		// callers must handle null here even for codes the other lookup knows.
		return null;
	}

}
