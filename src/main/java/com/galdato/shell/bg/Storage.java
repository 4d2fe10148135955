package com.galdato.shell.bg;

import android.text.TextUtils;
import android.util.Log;

import com.galdato.shell.FS;
import com.galdato.shell.FSFile;
import com.galdato.shell.ParseUtils;
import com.galdato.shell.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class Storage {
    public static final String FS_FOLDER_INFO_FILE_NAME = "dune_folder.txt";
    public static final String HD_DEFAULT_MAIN_MOUNT_TARGET = "/tmp/mnt/D";
    public static final int STATE_BAD_REMOVAL = 8;
    public static final int STATE_CHECKING = 1;
    public static final int STATE_EJECTING = 5;
    public static final int STATE_FORMATTING = 4;
    public static final int STATE_MOUNTED = 2;
    public static final int STATE_MOUNTED_READ_ONLY = 3;
    public static final int STATE_REMOVED = 7;
    public static final int STATE_TEMP_CHECKING = 99;
    public static final int STATE_UNMOUNTABLE = 6;
    public static final int STATE_UNMOUNTED = 0;
    public static final String STORAGE_KIND_FLASH_CARD = "tangox_flash_card";
    public static final String STORAGE_KIND_INTERNAL_USB_HDD = "internal_usb_hdd";
    public static final String STORAGE_KIND_TANGOX_SATA_DVD = "tangox_sata_dvd";
    public static final String STORAGE_KIND_USB = "usb";
    public static final String STORAGE_PREFIX_DEFAULT = "storage";
    public static final String STORAGE_PREFIX_FLASH_CARD = "flash_card";
    public static final String STORAGE_PREFIX_USB = "usb_storage";
    public static final String STORAGE_STATUS_BLURAY_DISK = "bluray_disk";
    public static final String STORAGE_STATUS_CDDA_DISK = "cdda_disk";
    public static final String STORAGE_STATUS_CHECKING = "checking";
    public static final String STORAGE_STATUS_DVDCSS_DISK = "dvdcss_disk";
    public static final String STORAGE_STATUS_DVD_DISK = "dvd_disk";
    public static final String STORAGE_STATUS_MOUNTED = "mounted";
    public static final String STORAGE_STATUS_NO_ACCESS = "no_access";
    public static final String STORAGE_STATUS_NO_DISK = "no_disk";
    public static final String TAG = "galdato.bg.Storage";
    boolean blurayDiskInserted;
	boolean cddaDiskInserted;
	boolean dvdcssDiskInserted;
	boolean dvdDiskInserted;
	long createTm;
	String fsType;
	String id;
	String internalId;
	String internalPath;
	String internalUuid;
	String kind = "usb";
	String label;
	String name;
	String status;
	String uuid;
	int partitionNumber = -1;
	String blockDevicePath;
	String blockDeviceDeclPath;
	String internalPublicMountPath;
	boolean isMounted = false;
	boolean isOpticalDrive;
	boolean mountFailed = false;
	String mountPath;
	String secondaryMountPath;
	String userCaption;
	String userName;
	boolean debugDumpFlagChecked = false;
	boolean ejected = false;
	int internalState;
	int internalType;

    private void completeUserInfo() {
        FSFile file = new FSFile(internalPath + "/dune_folder.txt");
        if (file.exists()) {
            Properties properties = new Properties();
            try {
                Reader reader = FS.reader(file);
                try {
                    properties.load(reader);
                } finally {
                    reader.close();
                }
                userName = validateName(properties.getProperty("storage_name"));
                userCaption = properties.getProperty("storage_caption");
                if (TextUtils.isEmpty(userCaption)) {
                    userCaption = null;
                }
                if (TextUtils.isEmpty(userName) || userName.equals(name)) {
                    userName = null;
                } else {
                    info("User name for %s: '%s' -> '%s'", id, name, userName);
                    this.name = userName;
                }
                if (!TextUtils.isEmpty(userCaption)) {
                    info("User caption for %s: '%s'", id, userCaption);
                }
            } catch (IOException e) {
            }
        }
    }

    public String logName() {
        return new StringBuilder().append(id == null ? internalPath : id).append(":kind='").append(kind).append("'").append(internalUuid == null ? "" : ":uuid='" + internalUuid + "'").append(label != null ? ":label='" + label + "'" : "").toString();
    }

    public void setName(String newName) {
        name = newName;
        if (userName != null) {
            userName = newName;
        }
        internalPublicMountPath = "/tmp/mnt/storage/" + newName;
    }

    private static boolean isSameStrings(String first, String second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null && second != null && first.equals(second)) {
            return true;
        }
        return false;
    }

    public Storage(String path) {
        internalPath = path;
        createTm = System.nanoTime() / 1000000;
    }

    private void doSafeStore(BufferedWriter bufferedWriter, String tag, String value) throws IOException {
        if (value != null) {
            bufferedWriter.write(String.format("      <%s>%s</%s>", tag, value, tag));
            bufferedWriter.newLine();
        }
    }

    public static String getDefaultStoragePrefix(String kind) {
        if ("usb" == kind) {
            return "usb_storage";
        }
        if ("tangox_flash_card" == kind) {
            return "flash_card";
        }
        return "storage";
    }

    public static String getPublicPath(String path) {
        return path;
    }

    private static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    private void safeStore(BufferedWriter bufferedWriter, String tag, int value) throws IOException {
        doSafeStore(bufferedWriter, tag, Integer.toString(value));
    }

    private void safeStore(BufferedWriter bufferedWriter, String tag, String value) throws IOException {
        if (value != null) {
            doSafeStore(bufferedWriter, tag, XmlUtils.encodeXML(value));
        }
    }

    private void safeStore(BufferedWriter bufferedWriter, String tag, String value, String defaultValue) throws IOException {
        if (value != null && !value.equals(defaultValue)) {
            doSafeStore(bufferedWriter, tag, XmlUtils.encodeXML(value));
        }
    }

    private void safeStore(BufferedWriter bufferedWriter, String tag, boolean value) throws IOException {
        doSafeStore(bufferedWriter, tag, value ? "1" : "0");
    }

    private void safeStore(BufferedWriter bufferedWriter, String tag, boolean value, boolean defaultValue) throws IOException {
        if (value != defaultValue) {
            doSafeStore(bufferedWriter, tag, value ? "1" : "0");
        }
    }

    public static void storeToSmbConf(BufferedWriter bufferedWriter, String shareName, String path, String comment) throws IOException {
        if (shareName != null && path != null) {
            bufferedWriter.append('[').write(shareName);
            bufferedWriter.append(']');
            bufferedWriter.newLine();
            if (comment != null) {
                bufferedWriter.write("    comment = ");
                // Line breaks would start new entries in the config
                bufferedWriter.write(comment.replace('\r', ' ').replace('\n', ' '));
                bufferedWriter.newLine();
            }
            bufferedWriter.write("    path = ");
            bufferedWriter.write(path);
            bufferedWriter.newLine();
            bufferedWriter.write("    read only = no");
            bufferedWriter.newLine();
            bufferedWriter.write("    guest only = yes");
            bufferedWriter.newLine();
            bufferedWriter.write("    guest ok = yes");
            bufferedWriter.newLine();
        }
    }

    // Control characters become '?', characters not allowed in file names become '_';
    // returns null when no usable character remains.
    public static String validateName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer(name.length());
        stringBuffer.append(name.trim());
        boolean hasUsableChar = false;
        for (int i = 0; i < stringBuffer.length(); i++) {
            char charAt = stringBuffer.charAt(i);
            if (charAt > '\u0000' && charAt < ' ') {
                stringBuffer.setCharAt(i, '?');
            } else if (charAt == '\\' || charAt == '/' || charAt == ':' || charAt == '*' || charAt == '\'' || charAt == '<' || charAt == '>' || charAt == '|' || charAt < ' ' || charAt < '\u0000') {
                stringBuffer.setCharAt(i, '_');
            } else {
                hasUsableChar = true;
            }
        }
        return hasUsableChar ? stringBuffer.toString() : null;
    }

    public boolean checkTemporaryState() {
        if (internalState != STATE_TEMP_CHECKING) {
            return false;
        }
        if (System.nanoTime() / 1000000 < createTm + 3000) {
            return false;
        }
        internalState = STATE_UNMOUNTED;
        return true;
    }

    public void completeBaseInfo() {
        id = internalId;
        completeBlockDevicePathsAndPartitions();
        if (internalUuid != null) {
            uuid = internalUuid.toLowerCase().replaceAll("-", "_");
        }
    }

    /**
     * Fills in what the volume data lacks: ids and block device paths, the file system type from
     * /proc/mounts (an optical drive mounts as udf or iso9660), the name, and the status.
     */
    public void completeInfo(List<String[]> procMounts) {
        completeBaseInfo();
        if (procMounts != null) {
            for (String[] parts : procMounts) {
                if (parts.length >= 3 && internalPath.equals(parts[1])) {
                    fsType = parts[2];
                    isOpticalDrive = "udf".equals(fsType) || "iso9660".equals(fsType);
                    break;
                }
            }
        }
        completeNameInfo(new LinkedList<Storage>());
        completeStatus();
    }

    public void completeBlockDevicePathsAndPartitions() {
        String shortId = id;
        if (shortId.startsWith("/dev/block/vold/")) {
            shortId = id.substring(16);
        }
        int colonIndex = shortId.indexOf(':');
        if (colonIndex == -1) {
            info("id '%s' not recognized (1)", id);
            return;
        }
        String devicePrefix = shortId.substring(0, colonIndex);
        String majorMinor = shortId.substring(colonIndex + 1);
        int commaIndex = majorMinor.indexOf(',');
        if (commaIndex == -1 || commaIndex == 0 || commaIndex == majorMinor.length() - 1) {
            info("id '%s' not recognized (2)", id);
            return;
        }
        int major = ParseUtils.parseInt(majorMinor.substring(0, commaIndex), -1);
        int minor = ParseUtils.parseInt(majorMinor.substring(commaIndex + 1, majorMinor.length()), -1);
        if (major <= 0 || minor < 0 || major == 4095) {
            info("id '%s' not recognized (3)", id);
            return;
        }
        // Major 3 devices have 64 minors per disk, others 16
        if (major != 8 && major == 3) {
            minor %= 64;
        } else {
            minor %= 16;
        }
        if (minor <= 0) {
            minor = -1;
        }
        partitionNumber = minor;
        blockDevicePath = "/dev/block/vold/" + devicePrefix + ":" + majorMinor;
        blockDeviceDeclPath = "/sys/dev/block/" + majorMinor.replace(',', ':');
        info("(%s)->blockDevicePath: '%s'", id, blockDevicePath);
        info("(%s)->blockDeviceDeclPath: '%s'", id, blockDeviceDeclPath);
        info("(%s)->partitionNumber: %d", id, partitionNumber);
    }

    public void completeDefaultName(List<Storage> list) {
        String partName = getPartNameStr(list);
        StringBuffer stringBuffer = new StringBuffer();
        String labelName = validateName(label);
        if (labelName != null) {
            stringBuffer.append(labelName);
        }
        if (stringBuffer.length() == 0) {
            stringBuffer.append(getDefaultStoragePrefix(kind));
        }
        stringBuffer.append(partName);
        if (!(uuid == null || "".equals(uuid))) {
            stringBuffer.append("_");
            stringBuffer.append(uuid);
        }
        name = stringBuffer.toString();
        info("(%s)->name: '%s'", id, name);
    }

    public void completeNameInfo(List<Storage> list) {
        completeDefaultName(list);
        if (isInternallyMounted()) {
            completeUserInfo();
        }
        internalPublicMountPath = "/tmp/mnt/storage/" + name;
    }

    public boolean completeStatus() {
        String oldStatus = status;
        boolean oldMountFailed = mountFailed;
        if (!isOpticalDrive) {
            if (isMounted) {
                status = "mounted";
            } else if (internalState == STATE_CHECKING) {
                status = "checking";
            } else {
                status = "no_access";
            }
            if (!isMounted) {
                if (internalState == STATE_UNMOUNTED || internalState == STATE_UNMOUNTABLE || internalState == STATE_CHECKING || internalState == STATE_FORMATTING || internalState == STATE_REMOVED) {
                    mountFailed = false;
                } else {
                    mountFailed = true;
                }
            }
        } else if (cddaDiskInserted) {
            status = "cdda_disk";
        } else if (dvdcssDiskInserted) {
            status = "dvdcss_disk";
        } else if (dvdDiskInserted) {
            status = "dvd_disk";
        } else if (blurayDiskInserted) {
            status = "bluray_disk";
        } else if (isMounted) {
            status = "mounted";
        } else if (internalState == STATE_CHECKING) {
            status = "checking";
        } else if (oldMountFailed) {
            status = "no_access";
        } else {
            status = "no_disk";
        }
        return (oldMountFailed != mountFailed || !isSameStrings(oldStatus, status)) ? true : false;
    }

    public boolean doClearCaption() {
        boolean changed = false;
        if (userName != null) {
            userName = null;
            changed = true;
        }
        if (userCaption != null) {
            userCaption = null;
            return true;
        }
        return changed;
    }

    public String getBaseId() {
        String shortId = id;
        if (shortId.startsWith("/dev/block/vold/")) {
            shortId = id.substring(16);
        }
        int colonIndex = shortId.indexOf(':');
        int commaIndex = colonIndex == -1 ? -1 : shortId.indexOf(',', colonIndex + 1);
        if (commaIndex == -1 || colonIndex == 0 || commaIndex == shortId.length() - 1) {
            return "";
        }
        int major = ParseUtils.parseInt(shortId.substring(colonIndex + 1, commaIndex), -1);
        int minor = ParseUtils.parseInt(shortId.substring(commaIndex + 1), -1);
        if (major <= 0 || minor < 0) {
            return "";
        }
        int partition;
        if (major != 8 && major == 3) {
            partition = minor % 64;
        } else {
            partition = minor % 16;
        }
        if (partition <= 0) {
            return "";
        }
        // Id of the whole disk: same major, minor of the first partition slot
        return shortId.substring(0, commaIndex + 1) + (minor - partition);
    }

    public String getPartNameStr(List<Storage> list) {
        String baseId;
        if (partitionNumber >= 2) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("_part");
            stringBuilder.append(partitionNumber);
            return stringBuilder.toString();
        } else if (partitionNumber <= 0) {
            return "";
        } else {
            baseId = getBaseId();
            if ("".equals(baseId)) {
                return "";
            }
            Iterator<Storage> it = list.iterator();
            while (it.hasNext()) {
                Storage listItem = it.next();
                if (listItem.partitionNumber >= 1 && listItem.partitionNumber != partitionNumber && baseId.equals(listItem.getBaseId())) {
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("_part");
                    stringBuilder2.append(partitionNumber);
                    return stringBuilder2.toString();
                }
            }
            return "";
        }
    }

    public boolean isInternalKind() {
        return kind == "internal_usb_hdd";
    }

    public boolean isInternallyMounted() {
        return (internalState == STATE_MOUNTED || internalState == STATE_MOUNTED_READ_ONLY) && new File(internalPath).exists();
    }

    public boolean isMainStorage() {
        return secondaryMountPath != null;
    }

    public boolean isSame(Storage storage) {
        if (storage == null) {
            return false;
        }
        if (internalPath.equals(storage.internalPath) && isSameStrings(internalId, storage.internalId) && internalState == storage.internalState && isSameStrings(uuid, storage.uuid) &&isSameStrings(label, storage.label)) {
            return isSameStrings(fsType, storage.fsType);
        }
        return false;
    }

    public boolean isVisible() {
        if (ejected || internalState == STATE_TEMP_CHECKING || internalState == STATE_EJECTING) {
            return false;
        }
        return true;
    }

    public HostStorage makeMountedHostStorage() {
        if (!isMounted || !isVisible() || name == null || internalPath == null || "".equals(internalPath)) {
            return null;
        }
        return new HostStorage(System.currentTimeMillis() / 1000, name, internalPath);
    }

    public boolean setAsMainStorage(boolean main) {
        if (main == isMainStorage()) {
            return false;
        }
        if (main) {
            secondaryMountPath = internalPublicMountPath;
            mountPath = "/tmp/mnt/D";
        } else {
            mountPath = internalPublicMountPath;
            secondaryMountPath = null;
        }
        return true;
    }


    public void store(BufferedWriter bufferedWriter) throws IOException {
        bufferedWriter.write("    <storage>");
        bufferedWriter.newLine();
        safeStore(bufferedWriter, "id", id);
        safeStore(bufferedWriter, "is_optical_drive", isOpticalDrive);
        safeStore(bufferedWriter, "block_device_path", blockDevicePath);
        safeStore(bufferedWriter, "block_device_decl_path", blockDeviceDeclPath);
        safeStore(bufferedWriter, "kind", kind);
        safeStore(bufferedWriter,"partition_number",partitionNumber);
        safeStore(bufferedWriter, "uuid", uuid);
        safeStore(bufferedWriter, "label", label, "");
        safeStore(bufferedWriter, "fs_type", fsType, "");
        safeStore(bufferedWriter, "name", name);
        safeStore(bufferedWriter, "mount_failed", mountFailed);
        safeStore(bufferedWriter, "is_mounted", isMounted);
        safeStore(bufferedWriter, "mount_path", getPublicPath(mountPath));
        safeStore(bufferedWriter, "secondary_mount_path", getPublicPath(secondaryMountPath));
        safeStore(bufferedWriter, "user_name", userName);
        safeStore(bufferedWriter, "user_caption", userCaption);
        safeStore(bufferedWriter, "bluray_disk_inserted", blurayDiskInserted, false);
        safeStore(bufferedWriter, "cdda_disk_inserted", cddaDiskInserted);
        safeStore(bufferedWriter, "dvdcss_disk_inserted", dvdcssDiskInserted);
        safeStore(bufferedWriter, "dvd_disk_inserted", dvdDiskInserted, false);
        safeStore(bufferedWriter, "status", status);
        bufferedWriter.write("    </storage>");
        bufferedWriter.newLine();
    }

    public void storeToSmbConf(BufferedWriter bufferedWriter) throws IOException {
        storeToSmbConf(bufferedWriter, name, internalPath, label);
    }
}
