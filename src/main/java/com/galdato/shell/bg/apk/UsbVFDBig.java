/*
 * Keeps a 14-byte image of display segments and icons in arr and sends it to the display through
 * UsbVFDIoInterface. Digit patterns from CODE_NUM and icon masks from ICON_DATA are set or cleared
 * bitwise in arr. Every public display call then pushes the whole image with sm1628_write_data,
 * which applies brightness, sends 0x40, and sends 0xC0 followed by three zero bytes and the 14
 * image bytes. init must run first because it sets the GPIO lines and sends the 0x03 and 0x89
 * commands around an initial blank frame, and show_time also ORs in extra bits read from a config
 * file.
 */
package com.galdato.shell.bg.apk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class UsbVFDBig implements UsbVFDService.HwDisplay
{
	private static final String TAG = "galdato.bg.UsbVFDBig";

	private UsbVFDIoInterface io;
	/**
	 * Blink phase of the second colon while seconds are hidden; show_time flips it on each such
	 * call, and hide_all and show_all reset it to false.
	 */
	private boolean tick_colon = false;
	/**
	 * Display image of 14 bytes held as ints in 0..255; helpers only change the bits they own, so
	 * every other bit survives until it is overwritten, and sm1628_write_data sends all 14 bytes
	 * each time.
	 */
	int arr[] = new int[14];
	private static final String USB_NAME = "internal hardware";
	private static final int USB_VID = 0x1A86;
	private static final int USB_PID = 0x5513;

	/**
	 * Matches on vendor and product ID alone; the model string is not consulted.
	 */
	public static boolean check_usbid(String model, int vid, int pid)
	{
		return vid == USB_VID && pid == USB_PID;
	}
	
	public UsbVFDBig(UsbVFDIoInterface io)
	{
		this.io = io;
	}

	/**
	 * Parses the first line of the file as a decimal int, so a missing file, an empty file
	 * (readLine gives null and parseInt throws) or non-numeric text all yield 0, which adds no
	 * bits in show_time.
	 */
	private int readBbits() {
		try {
			File f = new File("/data/data/com.galdato.app/config/bits.txt");
			if(f.exists()){
				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
					String s = br.readLine();
					return Integer.parseInt(s);
				}
			} else return 0;
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	private static int BIT(int n)
	{
		return 1 << n;
	}


	/**
	 * Row of CODE_NUM with every entry zero, so writing it blanks a digit.
	 */
	private static final int DIG_EMPTY = 10;

	/**
	 * One row per digit value with one entry per segment group 0..6; write_disp_buf uses the group
	 * to pick the byte and the grid to pick the bit, and a value outside 0..10 would index past
	 * the table.
	 */
	private static byte CODE_NUM[][] = {
			// segment patterns of one digit
			{    1,   1,   1,   1,   0,   1,   1 }, // 0
			{    1,   0,   0,   0,   0,   0,   1 }, // 1
			{    0,   1,   1,   0,   1,   1,   1 }, // 2
			{    1,   1,   0,   0,   1,   1,   1 }, // 3
			{    1,   0,   0,   1,   1,   0,   1 }, // 4
			{    1,   1,   0,   1,   1,   1,   0 }, // 5
			{    1,   1,   1,   1,   1,   1,   0 }, // 6
			{    1,   0,   0,   0,   0,   1,   1 }, // 7
			{    1,   1,   1,   1,   1,   1,   1 }, // 8
			{    1,   1,   0,   1,   1,   1,   1 }, // 9
			{    0,   0,   0,   0,   0,   0,   0 }, // DIG_EMPTY
	};

	/**
	 * Grid numbers of the tens (h) and units (l) digit of each time field, which write_disp_buf
	 * turns into a bit position within a byte.
	 */
	static final int SEG_SSl = 3;
	static final int SEG_SSh = 4;
	static final int SEG_MMl = 2;
	static final int SEG_MMh = 7;
	static final int SEG_HHl = 9;
	static final int SEG_HHh = 1;

	static final int SEG1 = 0;
	static final int SEG2 = 1;
	static final int SEG3 = 2;
	static final int SEG4 = 3;
	static final int SEG5 = 4;
	static final int SEG6 = 5;
	static final int SEG7 = 6;
	static final int SEG8 = 7;

	/**
	 * The icon field equals the entry's position in ICON_DATA, and that position is what
	 * tm1628_set_icon and show_icon use as the lookup key.
	 */
	public static class IconData
	{
		int icon;
		int index;
		int mask;
		String name;
		
		public IconData(int icon, int index, int mask, String name)
		{
			this.icon = icon;
			this.index = index;
			this.mask = mask;
			this.name = name;
		}
	};

	static final int ICON_COLON1 = 0;
	static final int ICON_COLON2 = 1;
	static final int ICON_LAN = 2;
	static final int ICON_WIFI = 3;
	static final int ICON_HDD = 4;
	static final int ICON_HIFI = 5;
	static final int ICON_OPT = 6;
	static final int ICON_COAX = 7;
	static final int ICON_8K = 8;
	static final int ICON_4K = 9;
	static final int ICON_1080P = 10;
	static final int ICON_ATV = 11;
	static final int ICON_MQA = 12;
	static final int ICON_441 = 13;
	static final int ICON_HIRES = 14;
	static final int ICON_BT = 15;
	static final int ICON_SPDIF = 16;
	static final int ICON_IN1 = 17;
	static final int ICON_IN2 = 18;
	static final int ICON_LED_RED = 19;
	static final int ICON_LED_GREEN = 20;
	static final int ICON_LED_BLUE = 21;

	static final int ICON_UNDEFINED = -1;

	// index - byte in arr, mask - bits of that byte
	static IconData ICON_DATA[] = {
			new IconData(ICON_COLON1,     1,  BIT(5), "COLON1"),
			new IconData(ICON_COLON2,     9,  BIT(6), "COLON2"),
			new IconData(ICON_LAN,        5,  BIT(0), "LAN"),
			new IconData(ICON_WIFI,       7,  BIT(0), "WIFI"),
			new IconData(ICON_HDD,        9,  BIT(0), "HDD"),
			new IconData(ICON_HIFI,      11,  BIT(5), "HIFI"),
			new IconData(ICON_OPT,        5,  BIT(5), "OPT"),
			new IconData(ICON_COAX,       7,  BIT(5), "COAX"),
			new IconData(ICON_8K,         9,  BIT(5), "8K"),
			new IconData(ICON_4K,        11,  BIT(6), "4K"),
			new IconData(ICON_1080P,     13,  BIT(6), "1080P"),
			new IconData(ICON_ATV,       11,  BIT(0), "ATV"),
			new IconData(ICON_MQA,        3,  BIT(6), "MQA"),
			new IconData(ICON_441,        5,  BIT(6), "441"),
			new IconData(ICON_HIRES,      1,  BIT(6), "HIRES"),
			new IconData(ICON_BT,         3,  BIT(0), "BT"),
			new IconData(ICON_SPDIF,     13,  BIT(5), "SPDIF"),
			new IconData(ICON_IN1,       13,  BIT(0), "IN1"),
			new IconData(ICON_IN2,        1,  BIT(0), "IN2"),
			new IconData(ICON_LED_RED,   12,  BIT(0), "LED_RED"),
			new IconData(ICON_LED_GREEN,  0,  BIT(0), "LED_GREEN"),
			new IconData(ICON_LED_BLUE,   2,  BIT(0), "LED_BLUE"),
	};

	/**
	 * Byte is 2*group+1, plus 1 for grids above 7, and bit is grid mod 8; for example grid 9,
	 * group 6 gives 12+1+1 = 14, which %14 wraps to buf[0] with BIT(1), while grid 3, group 0
	 * gives buf[1] with BIT(3).
	 */
	private static void write_disp_buf(int[] buf, int c, int grid, int group)
	{
		int b1 = group*2 + (grid>7?1:0) + 1;
		int b2 = BIT(grid>7? grid%8 : grid);

		// A zero entry clears the bit, so writing a digit fully replaces the one already at that
		// grid.
		if (CODE_NUM[c][group] != 0)
			buf[b1%14] |=  b2;
		else
			buf[b1%14] &= ~b2;
	}

	/**
	 * A negative grid skips the digit entirely; otherwise all seven groups are rewritten.
	 */
	private static void tm1628_set_digit(int[] buf, int value, int grid)
	{
		if (grid < 0)
			return;

		for (int i = 0; i < 7; i++)
			write_disp_buf(buf, value, grid, i);
	}

	/**
	 * Shows only the last two decimal digits, for example 127 gives 2 at grid1 and 7 at grid2, and
	 * 5 gives 0 then 5, so a leading zero is kept.
	 */
	private static void tm1628_set_digits(int[] buf, int value, int grid1, int grid2)
	{
		int dig2 = value % 10;
		int dig1 = (value/10) % 10;

		tm1628_set_digit(buf, dig1, grid1);
		tm1628_set_digit(buf, dig2, grid2);
	}

	/**
	 * icon is an index into ICON_DATA; true ORs the mask into its byte and false clears it,
	 * leaving the other bits of that byte untouched.
	 */
	private static void tm1628_set_icon(int[] buf, int icon, boolean value)
	{
		IconData d = ICON_DATA[icon];

		if (value == true)
			buf[d.index] |=  d.mask;
		else
			buf[d.index] &= ~d.mask;
	}

	/**
	 * Seconds of -1 blank both seconds digits instead of printing them; the colon flags are
	 * applied after the digits.
	 */
	private static void sm1628_set_time(int[] buf, int hh, int mm, int ss, boolean colon1, boolean colon2)
	{
		tm1628_set_digits(buf, hh, SEG_HHh, SEG_HHl);
		tm1628_set_digits(buf, mm, SEG_MMh, SEG_MMl);

		if (ss == -1)
		{
			tm1628_set_digit(buf, DIG_EMPTY, SEG_SSh);
			tm1628_set_digit(buf, DIG_EMPTY, SEG_SSl);
		}
		else
			tm1628_set_digits(buf, ss, SEG_SSh, SEG_SSl);

		tm1628_set_icon(buf, ICON_COLON1, colon1);
		tm1628_set_icon(buf, ICON_COLON2, colon2);
	}

	/**
	 * Brightness goes first when one is set; the 18-byte frame is 4 header bytes and the 14 image
	 * bytes, within the 23-byte limit of io.sm1628_write.
	 */
	private void sm1628_write_data()
	{
		io.sm1628_apply_brightness();

		io.sm1628_write(new byte[] {0x40});

		byte[] buf = new byte[18];

		buf[0] = (byte)0xc0;

		buf[1] = 0;
		buf[2] = 0;
		buf[3] = 0;

		for (int i = 0 ; i < arr.length; i++)
			buf[4 + i] = (byte)arr[i];

		io.sm1628_write(buf);
	}

	/**
	 * GPIO lines are brought to their idle levels before any command is clocked out.
	 */
	@Override
	public void init()
	{
		io.sm1628_init_gpio();

		io.sm1628_write(new byte[] {0x03});

		// Clears arr and sends it, so the display starts blank before 0x89 is sent.
		hide_all();
		io.sm1628_write(new byte[] { (byte)0x89 });
	}

	@Override
	public void hide_all()
	{
		for (int i = 0 ; i < arr.length; i++)
			arr[i] = 0;

		sm1628_write_data();
		tick_colon = false;
	}

	/**
	 * Sets every bit of all 14 bytes, so icons and LEDs light along with the segments.
	 */
	@Override
	public void show_all()
	{
		for (int i = 0 ; i < arr.length; i++)
			arr[i] = 255;

		sm1628_write_data();
		tick_colon = false;
	}

	@Override
	public void show_time(int hh, int mm, int ss)
	{
		boolean colon1;
		boolean colon2;

		// With seconds hidden, colon1 stays off and colon2 alternates on each call, starting off
		// after hide_all, show_all or init; with seconds shown both colons stay lit.
		if (ss == -1)
		{
			colon1 = false;
			colon2 = tick_colon;
			tick_colon = !tick_colon;
		}
		else
		{
			colon1 = true;
			colon2 = true;
		}

		sm1628_set_time(arr, hh, mm, ss, colon1, colon2);
		// Packs an extra mask in the low 8 bits and a byte index in bits 8..11, and setting bit 12
		// disables it; for example 0x0312 ORs 0x12 into arr[3], while 0x1312 adds nothing.
		int bb = readBbits();
		int b00 = bb & 0xFF;
		int i = (bb & 0xF00) >> 8;
		int o = (bb & 0x1000);
		if (o == 0 && i < 14 && i >= 0 && b00 != 0) {
			arr[i] |= b00;
			Log.i(TAG, String.format("b00=%02x i=%x buf %02x",b00,i,arr[i]));
		}
		sm1628_write_data();
	}

	/**
	 * Looks the name up with a linear search and applies the first match; an unknown name changes
	 * nothing and sends nothing.
	 */
	@Override
	public void show_icon(String iname, boolean value)
	{
		for (int i = 0; i < ICON_DATA.length; i++)
			if (ICON_DATA[i].name.equals(iname))
			{
				tm1628_set_icon(arr, i, value);
				sm1628_write_data();
				return;
			}
	}
}
