/*
 * Holds the device-type codes as two-character hexadecimal strings, one constant per module model,
 * with the Chinese comments naming each module's kind. Some kinds, such as the curtain module,
 * have separate plain and _RF codes, and two pairs of switches share a description but have
 * distinct codes.
 */
package com.valnorix.wisehome.util;

/**
 * 设备类型
 * 
 */
public class DeviceType {

	// 六个回路调光模块
	public static final String LightDM802 = "03";
	// 八个回路调光模块
	public static final String LightDM803 = "02";
	// 四个回路调光模块
	public static final String LightDM404D = "17";
	// 四个回路215调光模块
	public static final String LightDM411D = "19";
	// 空调温控模块
	public static final String AC801 = "0D";
	// 温控模块
	public static final String CT802 = "0A";
	// 温度传感器模块
	public static final String CT804 = "1E";
	// 窗帘模块
	public static final String PW815 = "09";
	// 红外发射器
	public static final String IR801 = "0B";
	// 强电模块
	public static final String IR803 = "0C";
	// 低功率控制模块
	public static final String MC801 = "1C";
	// 窗帘轨道
	public static final String GanJieDianCurtain = "32";
	public static final String IR901 = "29";
	// 两路调制模块
	public static final String LightDM902_3_RF = "2F";
	// 四路调制模块
	public static final String LightDM902_4_RF = "2E";
	// 窗帘模块
	public static final String PW815_RF = "30";
	
	// 三键调光开关
	public static final String LightDM802_3 = "2D";
	
	// 四键调光开关
	public static final String LightDM802_4 = "2B";
	
	// 三键调光开关
	public static final String LightDM803_3 = "2C";
	
	// 四键调光开关
	public static final String LightDM803_4 = "2A";
	
	// 空调模块
	public static final String AC901 = "28";
}
