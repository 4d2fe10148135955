package com.galdato.shell.dvb;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.eltavan.dvb.DVBClient;
import com.eltavan.dvb.DVBEvent;
import com.galdato.shell.AndroidJavaUtils;
import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.RoConfig;
import com.galdato.shell.internalplayer.InternalPlayer;
import com.galdato.shell.internalplayer.VideoScaler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmlogicDvbProvider implements DvbProvider
{
	private static  final String TAG = "AmlogicDvbProvider";

	/**
	 * Both values go to the DVBClient constructor, as the service interface name and the package
	 * that hosts it.
	 */
	public  final static String DVB_SERVICE_PACKAGE = RoConfig.getPackageName();
	public  final static String DVB_CLIENT_INTERFACE = "com.eltavan.dvb.DVB_SERVICE";

	/**
	 * Column names of the service table and the service_type codes, used in query selections and
	 * in fillChannelByCursor.
	 */
	public class ContactsUtil {
		public static final int SERVICE_TYPE_TV = 1;
		public static final int SERVICE_TYPE_RADIO = 2;
		public static final String DB_ID = "db_id";
		public static final String NAME = "name";
		public static final String LCN = "lcn";
		public static final String CHAN_ORDER = "chan_order";
		public static final String SERVICE_TYPE = "service_type";
		public static final String SERVICE_ID = "service_id";

		private ContactsUtil() {}
	}
	
	public static final int SERVICE_TYPE_TV = 1;
	public static final int SERVICE_TYPE_RADIO = 2;

	/**
	 * Rebuilt from scratch by each updateChannelsList call; it stays null until the first call,
	 * and saveChannelsDataJson returns false while it is null.
	 */
	private JSONObject channelsData;


	/**
	 * One group from the group tables: its name plus the db_srv_id values mapped to it, in grp_map
	 * db_id order.
	 */
	public class ChannelGroup{
		String name;
		ArrayList<Integer> channel_ids;
		public ChannelGroup(String channel_name){
			this.name = channel_name;
			channel_ids = new ArrayList<Integer>();
		}
	}

	private static final EpgProgram[] NO_PROGRAMS = new EpgProgram[0];

	/**
	 * Three-letter ISO 639 language tags compared with the tags in multilingual name blobs; when
	 * the UI language is either Chinese code, both codes count as a match.
	 */
	private static final byte[] chineseLangCodeA = {'c', 'h', 'i'};
	private static final byte[] chineseLangCodeB = {'z', 'h', 'o'};

	/**
	 * Name entries carrying this tag are kept as a fallback, used when no entry matches the UI
	 * language.
	 */
	private static final byte[] textLangMarker   = {'t', 't', 't'};

	private final Context context;
	private final SimpleDateFormat dateFormat;

	private final DVBClient dvbClient;
	/**
	 * Set by the listener's onConnected and cleared by stop; checkConnection polls it in a sleep
	 * loop, so volatile is needed for that loop to see the callback's write.
	 */
	private volatile boolean dvbClientIsConnected = false;

	/**
	 * Collects query error messages, one per line, from every table reader until
	 * updateChannelsList puts them into channelsData and empties the buffer.
	 */
	private StringBuffer errorText;
	
	public AmlogicDvbProvider(Context context)
	{
			this.context = context;
			// The pattern yields a local timestamp with milliseconds and a numeric zone offset
			// such as +0300; it is used only for generation_date.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			dvbClient = new DVBClient(context, DVB_CLIENT_INTERFACE, DVB_SERVICE_PACKAGE);
			dvbClient.setEventListener(new DVBClient.OnEventListener() {
				@Override
				public void onConnected(DVBClient dvbClient) {
					dvbClientIsConnected = true;
				}

				@Override
				public void onEvent(DVBClient dvbClient, DVBEvent event) {
					// Any event type other than these three is ignored.
					if (event.type == 84) { // SHORTCIRCUIT
						DvbProviderAPI.firePlayerStateUpdated(new DvbPlayerState(false, true));
						info("Event SHORTCIRCUIT");
					} else if (event.type == 80) { // NO_SIGNAL
						DvbProviderAPI.firePlayerStateUpdated(new DvbPlayerState(false, false));
						info("Event NO_SIGNAL");
					} else if (event.type == 81) { // SIGNAL_OK
						DvbProviderAPI.firePlayerStateUpdated(new DvbPlayerState(true, false));
						info("Event SIGNAL_OK");
					}
				}
			});
		errorText = new StringBuffer();
	}


	/**
	 * Returns at once when the flag is set; otherwise it asks the client to connect. With
	 * allowSleep it polls every 100 ms, up to 150 times, and returns without error even if the
	 * connection never arrives, so callers must cope with an unconnected client.
	 */
	private void checkConnection(boolean allowSleep)
	{
		if (dvbClientIsConnected)
			return;

		info("dvbClient is not connected, waiting ...");
		dvbClient.connect();

		if (!allowSleep)
			return;
		// Wait up to 15 seconds for the service connection
		int count = 0;
		while ((count < 150) && !dvbClientIsConnected) {
			try {
				Thread.sleep(100, 0);
			} catch (Exception e) {
				info("sleep failed");
			}

			count++;
		}
		if (dvbClientIsConnected)
			info("dvbClient is connected");
	}

	/**
	 * Runs two queries, TV first and then radio, so every TV channel comes before every radio
	 * channel in the array. Each query is sorted by lcn when the client reports LCN mode and by
	 * chan_order otherwise. Rows with chan_order <= 0 or skip != 0 are left out. On an exception
	 * it logs and records the message, and the array keeps the channels added so far.
	 */
	private void fillAllChannelsList(JSONArray channels) {
		String[] projection = {
			ContactsUtil.DB_ID,
			ContactsUtil.NAME,
			ContactsUtil.LCN,
			ContactsUtil.CHAN_ORDER,
			ContactsUtil.SERVICE_TYPE,
			ContactsUtil.SERVICE_ID
		};

		Cursor cursor = null;
		try {
			String order;
			if (dvbClient.getLcnStatus()) {
				order = ContactsUtil.LCN;
			} else {
				order = ContactsUtil.CHAN_ORDER;
			}

			cursor = context.getContentResolver().query(
				DVBClient.TABLE_SERVICE,
				projection,
				ContactsUtil.SERVICE_TYPE + "=" + ContactsUtil.SERVICE_TYPE_TV + " and " + ContactsUtil.CHAN_ORDER + ">0 and skip=0",
				null,
				order);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					JSONObject jsonChannel = fillChannelByCursor(cursor);
					if(jsonChannel != null){
						channels.put(jsonChannel);
					}
					cursor.moveToNext();
				}
			}
			// The first cursor is closed here because the variable is reused for the radio query;
			// the finally block only sees the second cursor.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}

			cursor = context.getContentResolver().query(
				DVBClient.TABLE_SERVICE,
				projection,
				ContactsUtil.SERVICE_TYPE + "=" + ContactsUtil.SERVICE_TYPE_RADIO + " and " + ContactsUtil.CHAN_ORDER + ">0 and skip=0",
				null,
				order);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					JSONObject jsonChannel = fillChannelByCursor(cursor);
					if (jsonChannel != null) {
						channels.put(jsonChannel);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			warn("db [srv_table] access error: %s", e.getMessage());
			errorText.append(e.getMessage());
			errorText.append("\n");
			return;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private JSONObject fillChannelByCursor(Cursor cursor) throws JSONException {
		int db_id = cursor.getInt(cursor.getColumnIndex(ContactsUtil.DB_ID));
		int lcn = cursor.getInt(cursor.getColumnIndex(ContactsUtil.LCN));
		int chan_order = cursor.getInt(cursor.getColumnIndex(ContactsUtil.CHAN_ORDER));
		int service_type = cursor.getInt(cursor.getColumnIndex(ContactsUtil.SERVICE_TYPE));
		byte[] name_bytes = cursor.getBlob(cursor.getColumnIndex(ContactsUtil.NAME));
		String name = getMultilingual(name_bytes);
		// getMultilingual returns null for a missing or unusable name blob, so the channel is
		// named from its service_id instead, for example "service_301".
		if (name == null) {
			name = "service_" + cursor.getInt(cursor.getColumnIndex(ContactsUtil.SERVICE_ID));
		}
		String channelId;
		if (service_type == ContactsUtil.SERVICE_TYPE_RADIO) {
			channelId = "RADIO:" + chan_order;
		} else if (service_type == ContactsUtil.SERVICE_TYPE_TV) {
			channelId = "TV:" + chan_order;
		} else {
			return null;
		}

		JSONObject jsonChannel = new JSONObject();
		jsonChannel.put("id", db_id);
		jsonChannel.put("name", name);
		jsonChannel.put("lcn", lcn);
		jsonChannel.put("channelId", channelId);
		jsonChannel.put("playbackUrl", "dvb://" + channelId);
		return jsonChannel;
	}

	private String getCurrentDateTime()
	{
		return dateFormat.format(System.currentTimeMillis());
	}

	/**
	 * Each grp_map row links a service db id to a group db id; a group is created the first time
	 * its id appears. Every row is appended, so a service listed twice in one group appears twice.
	 */
	private void fillAllGroupMap(SparseArray<ChannelGroup> groups) {

		Log.d(TAG, "fillAllGroupMap()");

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
				DVBClient.TABLE_GRP_MAP,
				null,
				null,
				null,
				"db_id"
				);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				int db_srv_id_column = cursor.getColumnIndex("db_srv_id");
				int db_grp_id_column = cursor.getColumnIndex("db_grp_id");

				while (!cursor.isAfterLast()) {
					int channelId = cursor.getInt(db_srv_id_column);
					int groupId = cursor.getInt(db_grp_id_column);

					// The cursor is advanced before the group lookup; both column values were
					// already read, so nothing from the current row is lost.
					cursor.moveToNext();

					ChannelGroup channelGroup = groups.get(groupId);
					if(channelGroup == null){
						// One extra query is made per distinct group id, and "<no name>" is used
						// when the group row or its name is missing.
						String name = getChannelGroupNameByDbId(groupId);
						if (name == null)
							name = "<no name>";

						channelGroup = new ChannelGroup(name);
						groups.put(groupId, channelGroup);
					}

					channelGroup.channel_ids.add(Integer.valueOf(channelId));
				}
			}
		} catch (Exception e) {
			warn("db [grp_map_table] access error: %s", e.getMessage());
			errorText.append(e.getMessage());
			errorText.append("\n");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns the name column of the first row with this db_id, or null when there is no row or
	 * the query fails.
	 */
	private String getChannelGroupNameByDbId(int groupDbId) {
		Log.d(TAG, "getChannelGroupByDbId");

		String name = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
				DVBClient.TABLE_GRP,
				null,
				"db_id" + " = " + groupDbId,
				null,
				null
				);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex("name"));
			}
		} catch (Exception e) {
			warn("db [grp_table] access error: %s", e.getMessage());
			errorText.append(e.getMessage());
			errorText.append("\n");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return name;
	}

	/**
	 * Selects events that overlap the window by requiring start < window end and end > window
	 * start. For a window of 1000 to 2000, an event from 900 to 1100 is included, but one from
	 * 2000 to 2100 is not, because its start is not below 2000. Results are ordered by start, and
	 * an empty result returns the shared NO_PROGRAMS array.
	 */
	private EpgProgram[] getEpgForChannel(int channelDbId, long startTimeSec, long endTimeSec)
	{
		checkConnection(false);
		ArrayList<EpgProgram> programs = new ArrayList<EpgProgram>();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
				DVBClient.TABLE_EVENT,
				null,
				"db_srv_id = " + channelDbId + " and " + "start  < " + endTimeSec + " and " + "end > " + startTimeSec,
				null,
				"start");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					EpgProgram program = new EpgProgram();
					program.name = cursor.getString(cursor.getColumnIndex("name"));
					program.startTimeSec = cursor.getLong(cursor.getColumnIndex("start"));
					program.endTimeSec = cursor.getLong(cursor.getColumnIndex("end"));

					String shortDescr;
					// If reading a description column throws, an empty string is used, so one bad
					// column does not drop the program.
					try {
						shortDescr = cursor.getString(cursor.getColumnIndex("descr"));
					} catch (Exception e) {
						shortDescr = "";
					}

					String extDescr;
					try {
						extDescr = cursor.getString(cursor.getColumnIndex("ext_descr"));
					} catch (Exception e) {
						extDescr = "";
					}

					// An extended text that already begins with the short text replaces it: "News"
					// and "News at six" give "News at six". Otherwise the two are joined: "News"
					// and "Weather" give "News\nWeather".
					if (extDescr.length() > 0) {
						if (shortDescr.length() == 0 || shortDescr.length() > 0 && extDescr.startsWith(shortDescr)) {
							program.description = extDescr;
						} else {
							program.description = shortDescr + "\n" + extDescr;
						}
					} else {
						program.description = shortDescr;
					}

					programs.add(program);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			warn("db [evt_table] access error: %s", e.getMessage());
			errorText.append(e.getMessage());
			errorText.append("\n");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (programs.size() > 0)
			return programs.toArray(new EpgProgram[0]);
		return NO_PROGRAMS;
	}

    /**
     * The blob holds a default name ending in a zero byte, followed by entries made of a 3-byte
     * language tag, text and a zero byte. The first entry whose tag matches the UI language wins;
     * failing that, the last "ttt" entry is used, then the default name. Null comes back for a
     * null blob, an empty default name, or a first byte in 0x01 to 0x1F other than 0x0A.
     */
    public static String getMultilingual(byte[] present_name) {
		byte[] uiLanguage = getUiLanguage();
		String name = null;

		if (present_name == null)
			return null;

		if (present_name.length > 0 && present_name[0]>0 && present_name[0]<0x20 && present_name[0] != 0x0a)
			return null;

		/*
		* The first zero-terminated string is the default name,
		* language-tagged names ("xxx" code + text) follow it.
		*/
		int length = 0;
		// For the bytes "ABC\0engXY\0", this leaves length at 3, and the tagged entries start at
		// offset 4.
		while (length < present_name.length && present_name[length] != 0)
			++length;

		int offset;
		if (length < present_name.length) {
			offset = length + 1;
		} else {
			// With no zero byte at all, offset lands on the array end, so the entry loop does
			// nothing; length is then restored from offset, and the whole array is decoded as the
			// default name.
			offset = length;
			length = 0;
		}

		try {
			if (length == 0)
				length = offset;

			byte[] lang;
			String anyLang = null;
			boolean chineseCodeInvariance = false;

			if(Arrays.equals(uiLanguage, chineseLangCodeA) || Arrays.equals(uiLanguage, chineseLangCodeB)){
				chineseCodeInvariance = true;
			}

			int next;
			for (; offset < present_name.length; offset = next){
				// Entry length includes its zero terminator
				next = offset;
				// next stops one past the entry's zero byte, so entryLength counts that byte and
				// the text length is entryLength - 4. Example: "engXY\0" at offset 4 gives next
				// 10, entryLength 6, and the text "XY" at offset 7 with length 2.
				while (next < present_name.length) {
					if (present_name[next++] == 0)
						break;
				}
				int entryLength = next - offset;

				// Entries too short to hold a tag plus at least one more byte are skipped.
				if(entryLength > 3){
					lang = Arrays.copyOfRange(present_name, offset, offset+3);

					if(chineseCodeInvariance){
						if(Arrays.equals(lang, chineseLangCodeA) || Arrays.equals(lang, chineseLangCodeB)) {
							name = new String(present_name, offset + 3, entryLength - 4, "UTF-8");
							break;
						}
					}else{
						if (Arrays.equals(lang, uiLanguage)) {
							name = new String(present_name, offset + 3, entryLength - 4, "UTF-8");
							break;
						}
					}

					// This is overwritten by every later "ttt" entry, so the last such entry is
					// the fallback.
					if(Arrays.equals(lang, textLangMarker)){
						anyLang = new String(present_name, offset + 3, entryLength - 4, "UTF-8");
					}
				}
			}

			if (name == null) {
				if(anyLang != null)
					return anyLang;

				// A leading zero byte means an empty default name, which is reported as null
				// rather than as an empty string.
				if (present_name.length > 0 && present_name[0] == 0)
					return null;

				return new String(present_name, 0, length, "UTF-8");
			}

		} catch (Exception e) {
			warn("convert dvb string error: %s", e.getMessage());
		}

		return name;
	}

	/**
	 * Returns the default locale's three-letter ISO 639 code as bytes, for example "eng". On
	 * failure it returns null, which matches no tag, so only "ttt" entries or the default name can
	 * then be used.
	 */
	public static byte[] getUiLanguage(){

		byte[] data = null;

		try {
			data = Locale.getDefault().getISO3Language().getBytes("UTF-8");

		}catch(Exception e) {
			warn("system error: %s", e.getMessage());
		}

		return data;
	}

	private static void info(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	/**
	 * Writes the JSON, indented by 2 spaces, to a temp file, makes that file readable by all
	 * users, and then renames it over the target, so a reader never sees a half-written file.
	 */
	private boolean saveChannelsDataJson() {
		info("saveChannelsDataJson");

		if (channelsData == null)
			return false;

		FSFile channelsDataFile = new FSFile("/tmp/dvb_channels.json");
		final FSFile tmpFile = channelsDataFile.getTmpFile();

		try {
			Writer writer = new BufferedWriter(FS.writer(tmpFile));
			writer.write(channelsData.toString(2));
			writer.close();

			tmpFile.setReadable(true, false);
			tmpFile.renameTo(channelsDataFile);

			return true;
		} catch (Exception e) {
			warn("saveChannelsDataJson error: %s", e.getMessage());
		}

		return false;
	}

	private static void warn(String format, Object... args) {
		Log.w(TAG, String.format(format, args));
	}

	@Override
	public boolean disableVideoViewOnStop()
	{
		return true;
	}

	@Override
	public boolean getAsyncEpgAllowed()
	{
		return false;
	}

	@Override
	public ChannelInfo getChannelInfo() {
		return null;
	}

	/**
	 * Maps a "TV:n" or "RADIO:n" id to the service db_id that the event table uses as db_srv_id;
	 * an unknown id gives an empty result.
	 */
	@Override
	public EpgProgram[] getEpgForChannel(String channelId, long startTimeSec, long endTimestampSec)
	{
		int db_srv_id = getSrvDbIdByChannelId(channelId);

		Log.i(TAG, "EPG db_srv_id: " + db_srv_id);

		if (db_srv_id == -1)
			return NO_PROGRAMS;

		return getEpgForChannel(db_srv_id, startTimeSec, endTimestampSec);
	}

	@Override
	public boolean lockTransponder(int fd, String rawChannel)
	{
		return false;
	}

	@Override
	public int getBER()
	{
		return -1;
	}

	@Override
	public int getSignalQuality()
	{
		return -1;
	}

	@Override
	public int getSignalStrength()
	{
		return -1;
	}

	@Override
	public int getVideoCodec()
	{
		return -1;
	}

	@Override
	public int getVideoHeight()
	{
		return -1;
	}

	@Override
	public int getVideoWidth()
	{
		return -1;
	}

	@Override
	public VideoScaler getVideoScaler()
	{
		return null;
	}

	/**
	 * "RADIO:12" gives service type 2 and chan_order 12, and the result is the db_id of the first
	 * service row with both values. A wrong number of parts, an unknown type prefix or a failed
	 * query all give -1.
	 */
	public int getSrvDbIdByChannelId(String channelId) {
		String[] channelIdParts = channelId.split(":");

		if (channelIdParts.length != 2)
			return -1;

		int serviceType = -1;
		if      (channelIdParts[0].contentEquals("TV"))    serviceType = ContactsUtil.SERVICE_TYPE_TV;
		else if (channelIdParts[0].contentEquals("RADIO")) serviceType = ContactsUtil.SERVICE_TYPE_RADIO;

		Log.i(TAG, "EPG channelIdParts.length: " + channelIdParts.length);

		if (serviceType == -1)
			return -1;

		int chanOrder = ParseUtils.parseInt(channelIdParts[1], -1);

		Log.i(TAG, "EPG chan_order: " + chanOrder);

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
				DVBClient.TABLE_SERVICE,
				new String[] { "db_id" },
				ContactsUtil.CHAN_ORDER + " = " + chanOrder + " and " + ContactsUtil.SERVICE_TYPE + " = " + serviceType,
				null,
				null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getInt(cursor.getColumnIndex("db_id"));
			}
		} catch (Exception e) {
			// Query failures are reported as an unknown channel
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

        return -1;
    }

	/**
	 * Waits up to 15 seconds for the service, parses the channel id from the URI, sizes the video
	 * window to the full display mode, and plays the matching service row. A malformed URI or
	 * unknown service throws IllegalArgumentException. A missing or unreadable sysfs mode file
	 * throws RuntimeException, and an unrecognised mode throws IllegalStateException.
	 */
	@Override
	public void play(Uri streamUri, InternalPlayer internalPlayer)
	{
		checkConnection(true);
		String[] channelIdParts = streamUri.toString().substring(6).split(":");			//Получаем channelId который находится streamUri
		if (channelIdParts.length != 2)
			throw new IllegalArgumentException("Broken DVB URI: wrong components number.");

		int serviceType;

		if      (channelIdParts[0].equals("TV"))    serviceType = ContactsUtil.SERVICE_TYPE_TV;
		else if (channelIdParts[0].equals("RADIO")) serviceType = ContactsUtil.SERVICE_TYPE_RADIO;
		else throw new IllegalArgumentException("Broken DVB URI: bad service type.");

		int chanOrder = ParseUtils.parseInt(channelIdParts[1], -1);
		if (chanOrder < 0)
			throw new IllegalArgumentException("Broken DVB URI: bad service number.");

		dvbClient.connect();
		int videoWidth = 0, videoHeight = 0;
		final String modePath = "/sys/class/display/mode";
		String displayMode = null;
		FSFile f = new FSFile(modePath);
		if (f.exists()) {
			try {
				BufferedReader mode_reader = new BufferedReader(FS.reader(f));
				displayMode = mode_reader.readLine();
				mode_reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("Sysfs display mode does not exist, wrong platform?");
		}
		// Prefixes are checked in this order against the first line of the mode file; for example
		// "1080p60hz" selects 1920x1080, and any "smpte" mode selects 4096x2160.
		if (displayMode.substring(0, 3).equals("480")) {
			videoWidth = 720;
			videoHeight = 480;
		}
		else if (displayMode.substring(0, 3).equals("576")) {
			videoWidth = 720;
			videoHeight = 576;
		}
		else if (displayMode.substring(0, 3).equals("720")) {
			videoWidth = 1280;
			videoHeight = 720;
		}
		else if (displayMode.substring(0, 4).equals("1080")) {
			videoWidth = 1920;
			videoHeight = 1080;
		}
		else if (displayMode.substring(0, 4).equals("2160")) {
			videoWidth = 3840;
			videoHeight = 2160;
		}
		else if (displayMode.substring(0, 5).equals("smpte")) {
			videoWidth = 4096;
			videoHeight = 2160;
		}
		if (videoWidth == 0)
			throw new IllegalStateException("Unknown display mode!");
		int[] curRect = new int[]{0, 0, videoWidth, videoHeight};
		dvbClient.setVideoWindow(curRect[0], curRect[1], curRect[2], curRect[3]);
		// The channel id holds chan_order; play-by-number looks up chan_num, so play the row it names.
		int srvDbId = getSrvDbIdByChannelId(channelIdParts[0] + ":" + chanOrder);
		if (srvDbId == -1)
			throw new IllegalArgumentException("Broken DVB URI: unknown service.");
		dvbClient.playByServiceID(srvDbId, false);
	}

	@Override
	public void removeSatellite(int id)
	{
	}

	@Override
	public boolean scanTransponder(int rate, int frequency, int polarisation, int modulation)
	{
		return false;
	}

	@Override
	public void setDiseqcPort(int satIndex, int voltage, int sound)
	{
	}

	@Override
	public void setDisplay(SurfaceHolder surfaceHolder)
	{
	}

	/**
	 * Does nothing when the client is not connected. Clearing the flag after disconnecting makes
	 * the next checkConnection call reconnect instead of trusting a stale flag.
	 */
	@Override
	public void stop()
	{
		if (!dvbClient.isConnect())
			return;
		if (dvbClient.isPlaying())
			dvbClient.stopPlaying();
		dvbClient.disconnect();
		dvbClientIsConnected = false;
		info("dvbClient disconnected.");
		// Switch A/V sync back to audio master mode
		AndroidJavaUtils.safeWriteSysFSFile("/sys/class/tsync/mode", "1", "1: amaster");
	}

	@Override
	public void unlockTransponder()
	{
	}

	/**
	 * Replaces channelsData, records the LCN flag, adds the channels and then the groups, and
	 * saves the result. Status is "ok" even when errors were gathered; those errors appear under
	 * errorText and the buffer is cleared. On a JSONException the partly built object is still
	 * saved.
	 */
	@Override
	public void updateChannelsList() {

		checkConnection(false);
		try {
			/* Fill channels list */
			JSONArray channels = new JSONArray();
			SparseArray<AmlogicDvbProvider.ChannelGroup> groups = new SparseArray<AmlogicDvbProvider.ChannelGroup>();

			channelsData = new JSONObject();

			// The same LCN status also decides the sort column inside fillAllChannelsList.
			Boolean lcn_priority = dvbClient.getLcnStatus();
			channelsData.put("use_provider_lcn_as_channel_number", lcn_priority);

			fillAllChannelsList(channels);
			channelsData.put("channels", channels);

			fillAllGroupMap(groups);

			JSONArray jsonGroups = new JSONArray();
			// SparseArray iterates in ascending key order, so groups come out sorted by group db
			// id, and channelIds holds the grp_map db_srv_id values.
			for (int i = 0; i < groups.size(); i++) {
				JSONObject jsonGroup = new JSONObject();

				int group_id = groups.keyAt(i);
				jsonGroup.put("id", group_id);

				AmlogicDvbProvider.ChannelGroup channelGroup = groups.valueAt(i);
				jsonGroup.put("name", channelGroup.name);
				JSONArray jsonNumbers = new JSONArray(channelGroup.channel_ids);
				jsonGroup.put("channelIds", jsonNumbers);
				jsonGroups.put(jsonGroup);
			}
			channelsData.put("groups", jsonGroups);

			channelsData.put("status", "ok");

			if (errorText.length() > 0)
			{
				channelsData.put("errorText", errorText.toString());
				errorText.setLength(0);
			}

			channelsData.put("generation_date", getCurrentDateTime());

		} catch (JSONException e) {
			warn("json error: %s", e.getMessage());
		}

		saveChannelsDataJson();
	}

	@Override
	public boolean zoomSupported()
	{
		return false;
	}

	@Override
	public boolean prepareDvbs()
	{
		return true;
	}

	@Override
	public int addSatellite(int satIndex) {
		return -1;
	}

}
