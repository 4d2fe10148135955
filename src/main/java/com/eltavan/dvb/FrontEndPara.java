/*
 * Holds every tuning field in one flat mutable object that FrontEnd.setPara and lock send and
 * getPara returns. The copy constructor, equals and toString each list all fifteen fields by hand.
 * A new field has to be added to all three, or copies and comparisons will silently ignore it.
 */
package com.eltavan.dvb;

public class FrontEndPara {

	public int frequency;
	public int inversion; //inversion
	public int symbol_rate; 
	public int fec_inner; //fec
	public int modulation;
	
	public int bandwidth;   /**< may be one of 8,7,6 MHz */
	public int code_rate_HP;  /**< high priority stream code rate */
  	public int code_rate_LP; /**< low priority stream code rate */
  	public int constellation; /**< modulation type */
  	public int transmission_mode; /**< transmission mode */
  	public int guard_interval; /**< guard interval */
  	public int hierarchy_information; /**< hierarchy information */
	
	public int polarisation;
	public int dvbt_flag;
	public int dvbs2_flag;
	public FrontEndPara(){
	}
	/**
	 * param must be non-null. Every field is an int, so the copy shares no state with its source.
	 */
	public FrontEndPara(FrontEndPara param){
		frequency=param.frequency;
		inversion=param.inversion;
		symbol_rate=param.symbol_rate;
		fec_inner=param.fec_inner;
		modulation=param.modulation;
		bandwidth=param.bandwidth;
		code_rate_HP=param.code_rate_HP;
		code_rate_LP=param.code_rate_LP;
		constellation=param.constellation;
		transmission_mode=param.transmission_mode;
		guard_interval=param.guard_interval;
		hierarchy_information=param.hierarchy_information;
		polarisation=param.polarisation;
		dvbt_flag=param.dvbt_flag;
		dvbs2_flag=param.dvbs2_flag;
	}
	/**
	 * Compares all fifteen fields with ==. A subclass instance passes the instanceof test and can
	 * therefore equal a plain FrontEndPara.
	 */
	public boolean equals(Object other){
		if(other==null) return false;
		if( other instanceof FrontEndPara)
		{
			FrontEndPara o=(FrontEndPara)other;
			if(this==o) return true;
			return (o.frequency==frequency &&o.inversion==inversion &&o.symbol_rate==symbol_rate &&o.fec_inner==fec_inner &&o.modulation==modulation &&o.bandwidth==bandwidth &&o.code_rate_HP==code_rate_HP &&o.code_rate_LP==code_rate_LP &&o.constellation==constellation &&o.transmission_mode==transmission_mode &&o.guard_interval==guard_interval &&o.hierarchy_information==hierarchy_information &&o.polarisation== polarisation &&o.dvbt_flag==dvbt_flag &&o.dvbs2_flag==dvbs2_flag);
		}
		return false;
	}	
	public String toString(){
		return "FrontEndPara [frequency=" + frequency + ", inversion=" + inversion + ", symbol_rate=" + symbol_rate + ", fec_inner=" + fec_inner + ", modulation=" + modulation + ", bandwidth=" + bandwidth
				 + ", code_rate_HP=" + code_rate_HP + ", code_rate_LP=" + code_rate_LP + ", constellation=" + constellation + ", transmission_mode=" + transmission_mode + ", guard_interval=" + guard_interval
				+ ", hierarchy_information=" + hierarchy_information + ", polarisation=" + polarisation+ ", dvbt_flag=" + dvbt_flag+",dvbs2_flag = "+dvbs2_flag + "]";
	}
	
}
