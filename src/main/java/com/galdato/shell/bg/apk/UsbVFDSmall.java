/*
 * Drives a four-digit seven-segment clock display through an sm1628 controller reached via the
 * injected UsbVFDIoInterface. Each frame goes out as two writes: a one-byte command, then a
 * nine-byte block starting with 0xC0 whose other eight bytes hold two segment bytes per digit, in
 * the order tens of hours, ones of hours, tens of minutes, ones of minutes. init has to run before
 * the display methods because it sets up the GPIO lines and clears memory. show_time blinks the
 * colon by flipping a field that show_all and hide_all reset.
 */
package com.galdato.shell.bg.apk;

public class UsbVFDSmall implements UsbVFDService.HwDisplay
{
	@SuppressWarnings("SpellCheckingInspection")
	private final static byte SEGMENT_A		 	= (byte) 0x02;
	@SuppressWarnings("SpellCheckingInspection")
	private final static byte SEGMENT_B			= (byte) 0x80;
	@SuppressWarnings("SpellCheckingInspection")
	private final static byte SEGMENT_C			= (byte) 0x10;
	@SuppressWarnings("SpellCheckingInspection")
	private final static byte _COLON				= (byte) 0x08;

	private final static byte SEGMENT_D			= (byte) 0x04;
	private final static byte SEGMENT_E			= (byte) 0x02;
	private final static byte SEGMENT_F			= (byte) 0x01;
	private final static byte SEGMENT_G			= (byte) 0x20;

	/**
	 * check_usbid needs both of these IDs to match the reported pair exactly.
	 */
	private final static int USB_VID = 6790;
	private final static int USB_PID = 21778;
	private final static String USB_NAME = "internal hardware";

	// First byte carries segments B, C, D, E, G; second byte carries segments A, F
	@SuppressWarnings({"MismatchedReadAndWriteOfArray", "unused", "SpellCheckingInspection"})
	private final static byte[][] characters = {
		{SEGMENT_B | SEGMENT_C | SEGMENT_D | SEGMENT_E, SEGMENT_A | SEGMENT_F},			// '0'
		{SEGMENT_B | SEGMENT_C, 0},							// '1'
		{SEGMENT_B | SEGMENT_D | SEGMENT_E | SEGMENT_G, SEGMENT_A},			// '2'
		{SEGMENT_B | SEGMENT_C | SEGMENT_D | SEGMENT_G, SEGMENT_A},			// '3'
		{SEGMENT_B | SEGMENT_C | SEGMENT_G, SEGMENT_F},					// '4'
		{SEGMENT_C | SEGMENT_D | SEGMENT_G, SEGMENT_A | SEGMENT_F},			// '5'
		{SEGMENT_C | SEGMENT_D | SEGMENT_E | SEGMENT_G, SEGMENT_A | SEGMENT_F},		// '6'
		{SEGMENT_B | SEGMENT_C, SEGMENT_A},						// '7'
		{SEGMENT_B | SEGMENT_C | SEGMENT_D | SEGMENT_E |
			SEGMENT_G,                   SEGMENT_A | SEGMENT_F },	// '8'
		{SEGMENT_B | SEGMENT_C | SEGMENT_D |
			SEGMENT_G,                   SEGMENT_A | SEGMENT_F },	// '9'
		{SEGMENT_B | SEGMENT_C | SEGMENT_E | SEGMENT_G, SEGMENT_A | SEGMENT_F},		// 'A'
		{SEGMENT_C | SEGMENT_D | SEGMENT_E | SEGMENT_G, SEGMENT_F},			// 'b'
		{SEGMENT_D | SEGMENT_E, SEGMENT_A | SEGMENT_F},					// 'C'
		{SEGMENT_B | SEGMENT_C | SEGMENT_D | SEGMENT_E | SEGMENT_G, 0},			// 'd'
		{SEGMENT_D | SEGMENT_E | SEGMENT_G, SEGMENT_A | SEGMENT_F},			// 'E'
		{SEGMENT_E | SEGMENT_G, SEGMENT_A | SEGMENT_F},					// 'F'
	};

	/**
	 * Set once by the constructor and dereferenced without a null check, so a null argument throws
	 * NullPointerException at the first call.
	 */
	private UsbVFDIoInterface ff = null;

	/**
	 * The path argument plays no part; only the vid/pid pair decides the result.
	 */
	public static boolean check_usbid(String path, int vid, int pid) {
		if (vid == USB_VID && pid == USB_PID) {
			return true;
		}
		return false;
	}

	public UsbVFDSmall(UsbVFDIoInterface ff) {
		this.ff = ff;
	}

	@Override
	public void hide_all() {
		// Set address and display and display mode
		byte cmd[] = new byte[1];
		// Same command byte that show_all and show_time send before their memory writes.
		cmd[0] = 0x40;
		this.ff.sm1628_write(cmd);
		// Set first memory address
		cmd = new byte[9];
		// Zero in all eight data bytes blanks every segment and the colon.
		cmd[0] = (byte)0xC0;
		cmd[1] = 0x00;
		cmd[2] = 0x00;
		cmd[3] = 0x00;
		cmd[4] = 0x00;
		cmd[5] = 0x00;
		cmd[6] = 0x00;
		cmd[7] = 0x00;
		cmd[8] = 0x00;
		this.ff.sm1628_write(cmd);

		// Clearing the flag makes the next show_time draw without the colon.
		this.tick_colon = false;
	}

	@Override
	public void init() {
		this.ff.sm1628_init_gpio();
		// sm1628 setup
		byte cmd[] = new byte[1];
		cmd[0] = 3;
		this.ff.sm1628_write(cmd);
		// Clears display memory so it holds zeros when the last command byte is sent.
		this.hide_all();
		// Set address and display and display mode
		cmd = new byte[1];
		cmd[0] = (byte)0x89;
		this.ff.sm1628_write(cmd);
	}

	@Override
	public void show_all() {
		// Brightness is reapplied on every show_all and show_time call, but not in hide_all.
		this.ff.sm1628_apply_brightness();
		// Set address and display and display mode
		byte cmd[] = new byte[1];
		cmd[0] = 0x40;
		this.ff.sm1628_write(cmd);
		// Set first memory address
		cmd = new byte[9];
		cmd[0] = (byte)0xC0;
		// 0xFF sets every bit, including bits that no segment mask uses.
		cmd[1] = (byte)0xFF;
		cmd[2] = (byte)0xFF;
		cmd[3] = (byte)0xFF;
		cmd[4] = (byte)0xFF;
		cmd[5] = (byte)0xFF;
		cmd[6] = (byte)0xFF;
		cmd[7] = (byte)0xFF;
		cmd[8] = (byte)0xFF;
		this.ff.sm1628_write(cmd);

		this.tick_colon = false;
	}

	/**
	 * Colon phase for show_time; true means the next frame shows the colon.
	 */
	private boolean tick_colon = false;

	@Override
	public void show_time(int hh, int mm, int ss) {
		this.ff.sm1628_apply_brightness();
		// Digits index characters directly, so hh and mm must lie in 0..159; hh=12, mm=34 gives
		// a=1, b=2, c=3, d=4, and negative or larger values throw ArrayIndexOutOfBoundsException.
		int a = hh / 10;
		int b = hh % 10;
		int c = mm / 10;
		int d = mm % 10;
		// Set address and display and display mode
		byte cmd[] = new byte[1];
		cmd[0] = 0x40;
		this.ff.sm1628_write(cmd);
		// Set first memory address
		cmd = new byte[9];
		cmd[0] = (byte)0xC0;
		// For hh=12, cmd[1] becomes SEGMENT_B|SEGMENT_C = 0x90 and cmd[2] becomes 0, lighting '1'.
		cmd[1] = characters[a][0];
		cmd[2] = characters[a][1];
		// With tick_colon true and b=2, this byte is 0x80|0x04|0x02|0x20|0x08 = 0xAE.
		cmd[3] = (byte) (characters[b][0] | (this.tick_colon ? _COLON : 0));
		cmd[4] = characters[b][1];
		cmd[5] = characters[c][0];
		cmd[6] = characters[c][1];
		cmd[7] = characters[d][0];
		cmd[8] = characters[d][1];

		this.ff.sm1628_write(cmd);

		// Flipping after the write alternates the colon on successive calls; ss does not affect
		// it.
		this.tick_colon = !(this.tick_colon);
	}

	@Override
	public void show_icon(String name, boolean state) {
	}
}
