/*
 * Client for a local update service reached over a TCP socket on localhost, exchanging
 * fixed-layout binary commands that begin with an 8-byte header and carry little-endian integers
 * and zero-padded byte strings. initVXRmUpdateClient must run first: it connects, registers the
 * client name, and reads the target list with current versions, the running OS and the download
 * type; on the maintenance OS it also reads the update status. setVersionInfo then parses an XML
 * file into per-target version entries, sends them and rereads the status, which feeds
 * getUpdateCount and getUpdateTargetInfoList, while the move, update, reset and reboot requests
 * each send one command. Every request goes through reqCommand, which builds the header, and
 * Execute, which writes it and reads the reply header and body. All state, including the socket,
 * the lists and the last error code, lives in static fields, so every instance shares it until
 * exitVXRmUpClient resets it.
 */
package jp.co.dradania.caios.app.vxrmupclient;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a Api for acssessing VXRmUpdate.
 *
 */
public class VXRmUpClient {
	// ******************************************************************
	//
	// Public Methods
	//
	// ******************************************************************
	/** Reboot Target is Normal OS. */
	public static final int REBOOT_TO_NORMAL_OS = 0;
	/** Reboot Target is Maintenance OS. */
	public static final int REBOOT_TO_MAINTENANCE_OS = 1;
	/** Reboot Target is Automatic. */
	public static final int REBOOT_TO_AUTO = 255;
	/** Save Path is Normal OS. */
	public static final int SAVE_PATH_NORMAL_OS = 0;
	/** Save Path is Maintenance OS. */
	public static final int SAVE_PATH_MAINTENANCE_OS = 1;
	// ******************************************************************
	/** common errr code . */
	public static final int RESULT_ERROR = -1;
	/** common process result.ok . */
	public static final int RESULT_SUCCESS = 0;
	// ******************************************************************
	/** Running on Ormal OS. */
	public static final int RUNNING_ON_NORMAL_OS = 0;
	/** Running on Maintenance OS. */
	public static final int RUNNING_ON_MAINTENANCE_OS = 1;
	/** Unknown OS. */
	public static final int RUNNING_ON_OS_UNKNOWN = -1;
	// ******************************************************************
	/** Download is from Ftp server. */
	public static final int DOWNLOAD_TYPE_FTP = 0;
	/** Unknown Download Type. */
	public static final int DOWNLOAD_TYPE_UNKNOWN = -1;
	// ******************************************************************
	/** Update is on Normal OS. */
	public static final int UPDATE_ON_NORMAL_OS = 0;
	/** Update is on Maintenance OS. */
	public static final int UPDATE_ON_MAINTENANCE_OS = 1;
	// ******************************************************************
	/** common port for connect VXRmUpdate. */
	public static final int VXRMUPD_PORT_DATA = 61586;

	/**
	 * Init VXRmUpClient Lib.
	 *
	 * @param clientName client name
	 * @return int (<br>
	 * value : 0 - Exec Ok<br>
	 * value : -1 - Error )
	 */
	public int initVXRmUpdateClient(String clientName) {
		// Opens the one shared socket; every later command writes to and reads from it, so nothing
		// else can work until this succeeds. On failure ErrorCode already holds the socket error
		// code.
		int result = connectVXRmUpd(SERVICE_HOST_LOCALHOST);
		if (result == -1) {
			// connetVXRmUpd Error
			return result;
		}

		// Sends the client name in an 80-byte field; on failure ErrorCode is whatever Execute set,
		// which may be the server's own error byte.
		result = reqUseService(clientName);
		if (result == -1) {
			// reqUseService Error
			return result;
		}

		// Fills tagBaseInfoList, runningOS and downloadType from the reply; setVersionInfo and the
		// two getters depend on these values.
		result = reqGetTargetInfo();
		if (result == -1) {
			// reqGetTargetInfo Error
			return result;
		}

		// The update status, and so targetInfoList, is read here only when the service reports the
		// maintenance OS; on the normal OS targetInfoList keeps its earlier value until
		// setVersionInfo reads the status.
		if (runningOS == RUNNING_ON_MAINTENANCE_OS) {
			result = reqGetUpdateStatus();
			if (result == -1) {
				// reqGetUpdateStatus Error
				return result;
			}
		}

		return 0;
	}

	/**
	 * Get Running OS.
	 *
	 * @return int (<br>
	 * value : 0 - Normal OS<br>
	 * value : 1 - Maintenance OS<br>
	 * value : -1 - unknown )
	 */
	public int getRunningOS() {
		// runningOS holds the unknown value before a successful target-info reply or after
		// exitVXRmUpClient, and that case is reported as a sequence error. A reply that itself
		// carries -1 is treated the same way.
		if (runningOS == RUNNING_ON_OS_UNKNOWN) {
			ErrorCode = ERROR_CODE_BADSQUENCE;
			return RUNNING_ON_OS_UNKNOWN;
		}
		return runningOS;
	}

	/**
	 * Get Download Type.
	 *
	 * @return int (<br>
	 * value : 0 - 'FTP'<br>
	 * value : -1 - unknown )
	 */
	public int getDownloadType() {
		// Same rule as getRunningOS: the unknown value means the target info has not been read,
		// and ErrorCode becomes the sequence error.
		if (downloadType == DOWNLOAD_TYPE_UNKNOWN) {
			ErrorCode = ERROR_CODE_BADSQUENCE;
			return DOWNLOAD_TYPE_UNKNOWN;
		}
		return downloadType;
	}

	/**
	 * set Version Info.
	 *
	 * @param filePath xml File Path
	 * @param clear Cleat Previous Version Info.
	 * @return int (<br>
	 * value : 0 - Ok<br>
	 * value : -1 - Error )
	 */
	public int setVersionInfo(String filePath, boolean clear) {
		// tagBaseInfoList supplies the tag names the XML targets are matched against, so a call
		// before initVXRmUpdateClient has read it is refused with a sequence error.
		if (tagBaseInfoList == null) {
			ErrorCode = ERROR_CODE_BADSQUENCE;
			return -1;
		}
		// Null means a missing file, a parse error, a bad number or a missing required field, with
		// ErrorCode already set. An empty list, when no block or target matches, is not an error
		// and is still sent.
		List<VersionInfo> versionInfoList = getVersionInfoList(filePath, clear);
		if (versionInfoList == null) {
			return -1;
		}

		// clear is used twice: it chose the Clear or VersionUp block while parsing, and it is sent
		// as the clear-previous flag.
		int result = reqSetUpdateTarget(versionInfoList, clear);
		if (result == -1) {
			// reqSetUpdateTarget Error
			return result;
		}

		// Rereading the status replaces targetInfoList with the server's view after the new
		// targets are registered, so the count and list getters reflect this call.
		result = reqGetUpdateStatus();
		if (result == -1) {
			// reqGetUpdateStatus Error
			return result;
		}

		return 0;
	}

	/**
	 * Get Update Count.
	 *
	 * @return updateCount ( -1 on error )
	 */
	public int getUpdateCount() {
		// targetInfoList is null until a status reply has been read; an empty status gives a valid
		// count of 0, distinct from the -1 error.
		if (targetInfoList == null) {
			ErrorCode = ERROR_CODE_BADSQUENCE;
			return -1;
		}
		int updateCount = targetInfoList.size();
		return updateCount;
	}

	/**
	 * Get Update Target Info List.
	 *
	 * @return update target info list ( null on error )
	 */
	public List<VXRmUpTargetInfo> getUpdateTargetInfoList() {
		if (targetInfoList == null) {
			ErrorCode = ERROR_CODE_BADSQUENCE;
			return null;
		}
		// Returns the shared list itself, so changes the caller makes to it are seen by later
		// calls until the next status read replaces it.
		return targetInfoList;
	}

	/**
	 * Request Move File.
	 *
	 * @param target VXRmUpTargetInfo
	 * @param srcPath Move Source File Path
	 * @return int (<br>
	 * value : 0 - Ok<br>
	 * value : -1 - Error )
	 */
	public int requestMoveFile(VXRmUpTargetInfo target, String srcPath) {
		// Only target.tagName is taken from target; a srcPath longer than 100 bytes is cut to 99.
		int result = reqMoveFile(target, srcPath);
		if (result == -1) {
			// reqMoveFile Error
			return result;
		}

		return 0;
	}

	/**
	 * Request Update.
	 *
	 * @param target VXRmUpTargetInfo.
	 * @return int (<br>
	 * value : 0 - Ok<br>
	 * value : -1 - Error )
	 */
	public int requestUpdate(VXRmUpTargetInfo target) {
		// Only target.tagName is sent, in a 20-byte field; targetInfoList is not reread here.
		int result = reqUpdate(target);
		if (result == -1) {
			// reqUpdate Error
			return result;
		}

		return 0;
	}

	/**
	 * Reset Update List.
	 *
	 * @return int (<br>
	 * value : 0 - Ok<br>
	 * value : -1 - Error )
	 */
	public int resetUpdateList() {
		// Sends the clear command with no body; the local lists are left as they are.
		int result = reqResetUpdateList();
		if (result == -1) {
			// reqResetUpdateList Error
			return result;
		}

		return 0;
	}

	/**
	 * Request System Reboot.
	 *
	 * @param rebootOs  reboot os(if you don't know target os is normal or maintenance,you can set 255
	 * value : 0 - Normal OS<br>
	 * value : 1 - Maintenance OS<br>
	 * value : 255 - Automatic )
	 * @return int (<br>
	 * value : 0 - Ok<br>
	 * value : -1 - Error )
	 */
	public int requestSystemReboot(int rebootOs) {
		// rebootOs is sent unchecked as a 4-byte little-endian integer, so 255 goes out as FF 00
		// 00 00.
		int result = reqSysteReboot(rebootOs);
		if (result == -1) {
			// reqSysteReboot Error
			return result;
		}

		return 0;
	}

	/**
	 * exit Lib.
	 * you must use this method on a existing VXRmUpClient object.
	 *
	 * @return int (RESULT_SUCCESS or RESULT_ERROR )
	 */
	public int exitVXRmUpClient() {
		// ignore ExitService's result error.
		reqExitService();
		// The socket is closed whatever the exit request returned; the reference itself is not
		// cleared, and the next initVXRmUpdateClient replaces it.
		disconnetVXRmUpd();

		// Clearing the lists and the values below puts every getter back into the sequence-error
		// state it had before initVXRmUpdateClient. ErrorCode is not reset.
		tagBaseInfoList = null;
		targetInfoList = null;

		runningOS = RUNNING_ON_OS_UNKNOWN;
		downloadType = DOWNLOAD_TYPE_UNKNOWN;
		updateFlag = -1;

		return RESULT_SUCCESS;
	}

	/**
	 * Get lib error code.
	 *
	 * @return error code
	 */
	public int getErrorCode() {
		// Holds the code set by the last failing call; successful calls do not clear it, so it
		// should be read right after a -1 or null result. Codes copied from the server's error
		// byte range from 0 to 255, while the codes defined here start at 0x0101.
		return ErrorCode;
	}

	// ******************************************************************
	//
	// private Member
	//
	// ******************************************************************
	/** host server name when request to localhost. */
	final private String SERVICE_HOST_LOCALHOST = "localhost";
	/** command id. */
	final private byte VXRMUPD_CMD_USE_SERVICE = (byte) 0xA0;
	/**
	 * Command IDs go into byte 1 of the request header; reqCommand takes them as int and
	 * SetSendHeader casts back to byte, so the same byte value is sent.
	 */
	final private byte VXRMUPD_CMD_GET_TARGET_INF = (byte) 0xA1;
	final private byte VXRMUPD_CMD_SET_UPDATE_TARGET = (byte) 0xA2;
	final private byte VXRMUPD_CMD_GET_UPDATE_STATUS = (byte) 0xA3;
	final private byte VXRMUPD_CMD_CLEAR_UPDATE_TARGET = (byte) 0xA4;
	final private byte VXRMUPD_CMD_MOVE_FILE = (byte) 0xA5;
	final private byte VXRMUPD_CMD_START_UPDATE = (byte) 0xA6;
	final private byte VXRMUPD_CMD_SYTEM_REBOOT = (byte) 0xA7;
	final private byte VXRMUPD_CMD_EXIT_SERVICET = (byte) 0xA8;
	// ******************************************************************
	/** request header length */
	final private static int REQHDR_LEN = 8;
	/** responce hreader length */
	final private static int RSPHDR_LEN = 8;
	/** postion of header in request header */
	final private static int REQHDR_POS_VER = 0;
	/**
	 * Request header: version, command, source and flag bytes, then the body length as a
	 * little-endian integer in bytes 4 to 7, counting only the body and not the 8 header bytes.
	 */
	final private static int REQHDR_POS_CMD = 1;
	final private static int REQHDR_POS_SRC = 2;
	final private static int REQHDR_POS_FLG = 3;
	final private static int REQHDR_POS_LENGTH = 4;
	/** position of contents in response header*/
	final private static int RSPHDR_POS_VER = 0;
	/**
	 * Response header: byte 2 is the status, where -1 means failure with the reason in byte 3;
	 * bytes 4 to 7 give the body length Execute reads after the header.
	 */
	final private static int RSPHDR_POS_CMD = 1;
	final private static int RSPHDR_POS_STS = 2;
	final private static int RSPHDR_POS_ERR = 3;
	final private static int RSPHDR_POS_LENGTH = 4;
	/** supported version*/
	final private static int HDR_VER_1 = 1;
	/** request from local machine */
	final private static int HDR_SRC_LOCAL = 0;
	/** request from remote machine */
	final private static int HDR_SRC_HOST = 1;
	/** status when error */
	final private static byte RSPHDR_STS_ERROR = -1;
	// ******************************************************************
	/** request data length of VXRMUPD_CMD_USE_SERVICE */
	final private static int REQDATA_LEN_USE_SERVICE = 80;
	/** request data length of VXRMUPD_CMD_SYTEM_REBOOT */
	final private static int REQDATA_LEN_SYSTEM_REBOOT = 4;
	/** request data length of VXRMUPD_CMD_MOVE_FILE */
	final private static int REQDATA_LEN_MOVE_FILE = 120;
	/** request data length of VXRMUPD_CMD_START_UPDATE */
	final private static int REQDATA_LEN_START_UPDATE = 20;
	/** request data length of VXRMUPD_CMD_SET_UPDATE_TARGET */
	final private static int REQDATA_LEN_UPDATE_TARGET_VERHDR = 8;
	/** request data length of VXRMUPD_CMD_SET_UPDATE_TARGET */
	final private static int REQDATA_LEN_UPDATE_TARGET_VERINFO = 496;
	/** response data length of VXRMUPD_CMD_GET_TARGET_TAG */
	final private static int RSPDATA_LEN_GET_TARGET_TAGBASE = 68;
	/** response data length of VXRMUPD_CMD_GET_UPSTATUS_TAG */
	final private static int RSPDATA_LEN_GET_UPSTATUS_TAGINFO = 760;
	/** data size */
	final private static int DATA_SIZE_LONG = 4;
	/**
	 * Fixed widths of the string fields in bytes; strings are zero-padded and zero-terminated when
	 * shorter than the width.
	 */
	final private static int DATA_SIZE_TAGNAME = 20;
	final private static int DATA_SIZE_VERSION = 48;
	final private static int DATA_SIZE_DATE = 16;
	final private static int DATA_SIZE_DISPNAME = 100;
	final private static int DATA_SIZE_PATH = 100;
	/** position of contents in fanction request data */
	final private static int REQDATA_POS_USE_SERVICE = 0;
	final private static int REQDATA_POS_SYSTEM_REBOOT_REBOOTOS = 0;
	final private static int REQDATA_POS_MOVE_FILE_SRCPATH = 0;
	/**
	 * The move request puts the 100-byte source path first and the 20-byte tag name after it,
	 * filling all 120 bytes.
	 */
	final private static int REQDATA_POS_MOVE_FILE_TAGNAME = 100;
	final private static int REQDATA_POS_START_UPDATE = 0;
	final private static int REQDATA_POS_UPDATE_TARGET_TAGNUM = 0;
	/**
	 * Set-target body: tag count at 0, clear flag at 4, then 496-byte version entries from offset
	 * 8.
	 */
	final private static int REQDATA_POS_UPDATE_TARGET_CLRINST = DATA_SIZE_LONG;
	final private static int REQDATA_POS_UPDATE_TARGET_VERINFO =
			(REQDATA_LEN_UPDATE_TARGET_VERHDR);
	/** position of contents in function response data */
	final private static int RSPDATA_POS_GET_TARGET_TAGNUM = 0;
	/**
	 * Target-info body: count, download type and running OS as integers, then 68-byte entries, a
	 * 20-byte tag name plus a 48-byte version, from offset 12.
	 */
	final private static int RSPDATA_POS_GET_TARGET_DLTYPE = 4;
	final private static int RSPDATA_POS_GET_TARGET_RUNNINGOS = 8;
	final private static int RSPDATA_POS_GET_TARGET_TAGBASE = 12;
	/**
	 * Status body: update flag, count, then 760-byte target entries from offset 8.
	 */
	final private static int RSPDATA_POS_GET_UPSTATUS_UPFLAG = 0;
	final private static int RSPDATA_POS_GET_UPSTATUS_TAGNUM = 4;
	final private static int RSPDATA_POS_GET_UPSTATUS_TAGINFO = 8;
	// ******************************************************************
	/** error cde to number */
	final private static int ERROR_CODE_BADSQUENCE = 0x0101;
	/**
	 * Local error codes all exceed 0xFF, so they never collide with a server error byte that
	 * Execute copies into ErrorCode.
	 */
	final private static int ERROR_CODE_SOCKET_NOTCONNECT = 0x0111;
	final private static int ERROR_CODE_SOCKET_CONNECTEXCEPT = 0x0112;
	final private static int ERROR_CODE_SOCKET_IOERROR = 0x0113;
	final private static int ERROR_CODE_RECV_HEADER = 0x0121;
	final private static int ERROR_CODE_RECV_DATALEN = 0x0122;
	final private static int ERROR_CODE_XML_NOTFOUND = 0x0131;
	final private static int ERROR_CODE_XML_PARSER = 0x0132;
	final private static int ERROR_CODE_XML_IOERROR = 0x0133;
	final private static int ERROR_CODE_XMLDATA_NODISPNAME = 0x0141;
	final private static int ERROR_CODE_XMLDATA_NONEWVERSION = 0x0142;
	final private static int ERROR_CODE_XMLDATA_NOUPDATEDATE = 0x0143;
	final private static int ERROR_CODE_XMLDATA_NOIMAGEFILENAME = 0x0144;
	final private static int ERROR_CODE_XMLDATA_NOFILESIZE = 0x0145;
	// ******************************************************************
	/** tag name in xml file */
	final private static String TAG_VERSIONUP = "VersionUp";
	/**
	 * Element names are compared with equalsIgnoreCase, so "name" or "NAME" match as well.
	 */
	final private static String TAG_CLEAR = "Clear";
	final private static String TAG_DISPNAME = "Name";
	final private static String TAG_VERSION = "Version";
	final private static String TAG_DATE = "Date";
	final private static String TAG_FILENAME = "FileName";
	final private static String TAG_FILESIZE = "FileSize";
	final private static String TAG_PREVUFILENAME = "PreVUFileName";
	final private static String TAG_PREVUFILESIZE = "PreVUFileSize";
	final private static String TAG_POSTVUFILENAME = "PostVUFileName";
	final private static String TAG_POSTVUFILESIZE = "PostVUFileSize";
	// ******************************************************************
	/** update target list */
	private static List<VXRmUpTargetInfo> targetInfoList = null;
	/** target base info list */
	private static List<TargetBaseInfo> tagBaseInfoList = null;
	/** running os */
	private static int runningOS = RUNNING_ON_OS_UNKNOWN;
	/** download type */
	private static int downloadType = DOWNLOAD_TYPE_UNKNOWN;
	/** update flag */
	private static int updateFlag = -1;
	/** ErrorCode */
	static private int ErrorCode = 0;
	// ******************************************************************
	// client
	private static Socket socketVXRmUpd = null;
	// ******************************************************************
	//
	// version info class
	//
	// ******************************************************************
	/**
	 * structre for storeing version info.
	 */
	class VersionInfo {
		/**
		 * Filled from one target element by getVersionInfo; the four strings and imageFileSize are
		 * required, while the pre and post fields stay null or zero when absent and are then sent
		 * as zero bytes.
		 */
		public String tagName = null;
		public String dispName = null;
		public String newVersion = null;
		public String updateDate = null;
		public String imageFileName = null;
		public int imageFileSize = 0;
		public String preVUFileName = null;
		public int preVUFileSize = 0;
		public String postVUFileName = null;
		public int postVUFileSize = 0;
	}

	// ******************************************************************
	//
	// target base info class
	//
	// ******************************************************************
	/**
	 * structre for storeing target base info.
	 */
	class TargetBaseInfo {
		/**
		 * Built from each 68-byte entry of the target-info reply; tagName is the key the XML
		 * target elements are matched against.
		 */
		public String tagName = null;
		public String currentVersion = null;
	}

	private int reqUseService(String clientName) {
		byte[] pData = new byte[REQDATA_LEN_USE_SERVICE];
		int nMoveLen = 0;
		// Length counts bytes in the platform default charset; a name over 80 bytes is cut to 79,
		// so the field keeps a zero at its end.
		nMoveLen = getStringLength(clientName,
				REQDATA_LEN_USE_SERVICE);
		System.arraycopy(clientName.getBytes(), 0, pData,
				REQDATA_POS_USE_SERVICE, nMoveLen);

		byte[] recvData = reqCommand(VXRMUPD_CMD_USE_SERVICE,
				pData, REQDATA_LEN_USE_SERVICE);
		// The reply body is not used; only success or failure matters.
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	private int reqGetTargetInfo() {

		byte[] recvData = reqCommand(VXRMUPD_CMD_GET_TARGET_INF,
				null, 0);
		if (recvData == null) {
			return -1;
		}

		// Offsets add the 8-byte header because recvData holds header and body together.
		int targetCount =
				getInteger(recvData, RSPHDR_LEN + RSPDATA_POS_GET_TARGET_TAGNUM);
		downloadType =
				getInteger(recvData, RSPHDR_LEN + RSPDATA_POS_GET_TARGET_DLTYPE);
		runningOS = getInteger(recvData,
				RSPHDR_LEN + RSPDATA_POS_GET_TARGET_RUNNINGOS);

		tagBaseInfoList = new ArrayList<TargetBaseInfo>();
		// The entry count comes from the reply, so the number of entries read is whatever the
		// server reports.
		for (int i = 0; i < targetCount; i++) {
			TargetBaseInfo target = new TargetBaseInfo();
			int nMovePos = 0;
			int nMoveLen = 0;

			// Entry i starts at 8 + 12 + 68 * i; for i = 2 that is byte 156, with the tag name in
			// bytes 156 to 175 and the version in bytes 176 to 223.
			nMovePos = (RSPHDR_LEN)
					+ (RSPDATA_POS_GET_TARGET_TAGBASE)
					+ (RSPDATA_LEN_GET_TARGET_TAGBASE) * i;
			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_TAGNAME);
			// Decoded with the platform default charset from the bytes before the first zero, or
			// the full field width if there is no zero.
			target.tagName = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_TAGNAME);
			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_VERSION);
			target.currentVersion = new String(recvData, nMovePos,
					nMoveLen);

			tagBaseInfoList.add(target);
		}

		return 0;
	}

	private int reqSetUpdateTarget(List<VersionInfo> versionInfoList, boolean clearPrev) {

		// One 8-byte header plus 496 bytes per entry: two entries give 8 + 2 * 496 = 1000 bytes,
		// sent after the request header as 1008 bytes in all.
		int reqDataLen = versionInfoList.size()
				* (REQDATA_LEN_UPDATE_TARGET_VERINFO)
				+ (REQDATA_LEN_UPDATE_TARGET_VERHDR);
		byte[] pData = new byte[reqDataLen];

		setInteger(pData, REQDATA_POS_UPDATE_TARGET_TAGNUM,
				versionInfoList.size());

		// The flag travels as the integer 1 or 0.
		if (clearPrev) {
			setInteger(pData, REQDATA_POS_UPDATE_TARGET_CLRINST, 1);
		} else {
			setInteger(pData, REQDATA_POS_UPDATE_TARGET_CLRINST, 0);
		}

		for (int i = 0; i < versionInfoList.size(); i++) {
			int nMovePos = 0;
			int nMoveLen = 0;

			VersionInfo versionInfo = versionInfoList.get(i);

			// Entry i starts at 8 + 496 * i; within it the fields sit at tag 0, display name 20,
			// version 120, date 168, image name 184, image size 284, pre path 288, pre size 388,
			// post path 392 and post size 492.
			nMovePos = (REQDATA_POS_UPDATE_TARGET_VERINFO)
					+ (REQDATA_LEN_UPDATE_TARGET_VERINFO) * i;
			// A string too long for its field is cut to width - 1 bytes, so the byte after it
			// stays zero from the fresh array; a string exactly the width fills the field with no
			// terminator.
			nMoveLen = getStringLength(versionInfo.tagName,
					DATA_SIZE_TAGNAME);
			System.arraycopy(versionInfo.tagName.getBytes(),
					0, pData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_TAGNAME);
			nMoveLen = getStringLength(versionInfo.dispName,
					DATA_SIZE_DISPNAME);
			System.arraycopy(versionInfo.dispName.getBytes(),
					0, pData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_DISPNAME);
			nMoveLen = getStringLength(versionInfo.newVersion,
					DATA_SIZE_VERSION);
			System.arraycopy(versionInfo.newVersion.getBytes(),
					0, pData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_VERSION);
			nMoveLen = getStringLength(versionInfo.updateDate,
					DATA_SIZE_DATE);
			System.arraycopy(versionInfo.updateDate.getBytes(),
					0, pData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_DATE);
			nMoveLen = getStringLength(versionInfo.imageFileName,
					DATA_SIZE_PATH);
			System.arraycopy(versionInfo.imageFileName.getBytes(),
					0, pData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_PATH);
			setInteger(pData, nMovePos, versionInfo.imageFileSize);

			nMovePos += (DATA_SIZE_LONG);
			// Without a pre file the 104 bytes stay zero but the position still moves past them,
			// so the post fields always start at offset 392 of the entry.
			if (versionInfo.preVUFileName != null) {

				nMoveLen = getStringLength(versionInfo.preVUFileName,
						DATA_SIZE_PATH);
				System.arraycopy(versionInfo.preVUFileName.getBytes(),
						0, pData, nMovePos, nMoveLen);

				nMovePos += (DATA_SIZE_PATH);
				setInteger(pData, nMovePos, versionInfo.preVUFileSize);
				nMovePos += (DATA_SIZE_LONG);
			} else {
				nMovePos += (DATA_SIZE_PATH);
				nMovePos += (DATA_SIZE_LONG);
			}

			// The post fields end the entry, so the position is not advanced after them; the next
			// entry's start is recomputed from i.
			if (versionInfo.postVUFileName != null) {
				nMoveLen = getStringLength(versionInfo.postVUFileName,
						DATA_SIZE_PATH);
				System.arraycopy(versionInfo.postVUFileName.getBytes(),
						0, pData, nMovePos, nMoveLen);

				nMovePos += (DATA_SIZE_PATH);
				setInteger(pData, nMovePos, versionInfo.postVUFileSize);
			}
		}

		byte[] recvData = reqCommand(VXRMUPD_CMD_SET_UPDATE_TARGET,
				pData, reqDataLen);
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	private int reqGetUpdateStatus() {
		byte[] recvData = reqCommand(VXRMUPD_CMD_GET_UPDATE_STATUS,
				null, 0);
		if (recvData == null) {
			return -1;
		}

		updateFlag =
				getInteger(recvData, RSPHDR_LEN + RSPDATA_POS_GET_UPSTATUS_UPFLAG);
		// As with the target info, offsets include the 8-byte header, and the entry count comes
		// from the reply.
		int targetCount =
				getInteger(recvData, RSPHDR_LEN + RSPDATA_POS_GET_UPSTATUS_TAGNUM);

		// A new list replaces the old one on each successful read, so lists handed out earlier
		// keep their old contents.
		targetInfoList = new ArrayList<VXRmUpTargetInfo>();
		for (int i = 0; i < targetCount; i++) {
			VXRmUpTargetInfo target = new VXRmUpTargetInfo();
			int nMovePos = 0;
			int nMoveLen = 0;

			// Entry i starts at 8 + 8 + 760 * i, so entry 1 begins at byte 776; the fields read
			// below add up to exactly 760 bytes.
			nMovePos = (RSPHDR_LEN)
					+ (RSPDATA_POS_GET_UPSTATUS_TAGINFO)
					+ (RSPDATA_LEN_GET_UPSTATUS_TAGINFO) * i;
			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_TAGNAME);
			target.tagName = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_TAGNAME);
			target.UpdateExecuteCount =
					getInteger(recvData, nMovePos);

			nMovePos += (DATA_SIZE_LONG);
			nMoveLen =
					getBytesStringLength(recvData, nMovePos, DATA_SIZE_DISPNAME);
			target.dispName = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_DISPNAME);
			nMoveLen =
					getBytesStringLength(recvData, nMovePos, DATA_SIZE_PATH);
			target.savePath = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_PATH);
			// Integer fields are copied as read, with no range checks.
			target.savePathOS = getInteger(recvData, nMovePos);
			nMovePos += (DATA_SIZE_LONG);

			nMoveLen =
					getBytesStringLength(recvData, nMovePos, DATA_SIZE_VERSION);
			target.currentVersion = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_VERSION);
			target.OSForUpdate = getInteger(recvData, nMovePos);

			nMovePos += (DATA_SIZE_LONG);
			int rebootAfterUpdate = getInteger(recvData, nMovePos);

			// Any nonzero value, not only 1, means a reboot is needed.
			if (rebootAfterUpdate == 0) {
				target.needRebootAfterUpdate = false;
			} else {
				target.needRebootAfterUpdate = true;
			}

			nMovePos += (DATA_SIZE_LONG);
			nMoveLen =
					getBytesStringLength(recvData, nMovePos, DATA_SIZE_DISPNAME);
			target.updateDispName =
					new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_DISPNAME);
			nMoveLen = getBytesStringLength(recvData, nMovePos, DATA_SIZE_VERSION);
			target.newVersion = new String(recvData, nMovePos, nMoveLen);
			
			nMovePos += (DATA_SIZE_VERSION);
			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_DATE);
			target.updateDate = new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_DATE);
			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_PATH);
			target.imageFileName = new String(recvData, nMovePos,nMoveLen);

			nMovePos += (DATA_SIZE_PATH);
			target.imageFileSize =
					getInteger(recvData, nMovePos);
			nMovePos += (DATA_SIZE_LONG);

			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_PATH);
			// An unused pre or post file comes back as an all-zero field, which decodes to an
			// empty string rather than null.
			target.preVUFileName =
					new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_PATH);
			target.preVUFileSize =
					getInteger(recvData, nMovePos);
			nMovePos += (DATA_SIZE_LONG);

			nMoveLen = getBytesStringLength(recvData, nMovePos,
					DATA_SIZE_PATH);
			target.postVUFileName =
					new String(recvData, nMovePos, nMoveLen);

			nMovePos += (DATA_SIZE_PATH);
			target.postVUFileSize =
					getInteger(recvData, nMovePos);

			targetInfoList.add(target);
		}
		return 0;
	}

	private int reqMoveFile(VXRmUpTargetInfo targetInfo, String srcPath) {
		byte[] pData = new byte[REQDATA_LEN_MOVE_FILE];
		int nMoveLen = 0;

		// The tag name goes at fixed offset 100 whatever the path length, since the path field is
		// always 100 bytes wide.
		nMoveLen = getStringLength(srcPath, DATA_SIZE_PATH);
		System.arraycopy(srcPath.getBytes(), 0, pData,
				REQDATA_POS_MOVE_FILE_SRCPATH, nMoveLen);

		nMoveLen = getStringLength(targetInfo.tagName, DATA_SIZE_TAGNAME);
		System.arraycopy(targetInfo.tagName.getBytes(), 0, pData,
				REQDATA_POS_MOVE_FILE_TAGNAME, nMoveLen);

		byte[] recvData = reqCommand(VXRMUPD_CMD_MOVE_FILE,
				pData, REQDATA_LEN_MOVE_FILE);
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	private int reqUpdate(VXRmUpTargetInfo targetInfo) {
		byte[] pData = new byte[REQDATA_LEN_START_UPDATE];
		int nMoveLen = 0;

		// The tag name alone fills the 20-byte body, cut to 19 bytes when longer than 20.
		nMoveLen = getStringLength(targetInfo.tagName,
				DATA_SIZE_TAGNAME);
		System.arraycopy(targetInfo.tagName.getBytes(), 0, pData,
				REQDATA_POS_START_UPDATE, nMoveLen);

		byte[] recvData = reqCommand(VXRMUPD_CMD_START_UPDATE,
				pData, REQDATA_LEN_START_UPDATE);
		if (recvData == null) {
			return -1;
		}

		return 0;
	}

	private int reqResetUpdateList() {
		byte[] recvData = reqCommand(VXRMUPD_CMD_CLEAR_UPDATE_TARGET,
				null, 0);
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	private int reqSysteReboot(int rebootOS) {
		byte[] pData = new byte[REQDATA_LEN_SYSTEM_REBOOT];

		setInteger(pData, REQDATA_POS_SYSTEM_REBOOT_REBOOTOS, rebootOS);

		byte[] recvData = reqCommand(VXRMUPD_CMD_SYTEM_REBOOT,
				pData, REQDATA_LEN_SYSTEM_REBOOT);
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	private int reqExitService() {
		byte[] recvData = reqCommand(VXRMUPD_CMD_EXIT_SERVICET,
				null, 0);
		if (recvData == null) {
			return -1;
		}
		return 0;
	}

	/**
	 * コマンドを送る
	 *
	 * @param cmdType
	 *            コマンドID
	 * @param pData
	 *            送信データのバッファ（可変長）
	 * @param nDataLen
	 *            送信データ長
	 * @return 受信データ（受信ヘッダ＋受信データ）のバッファ null エラー発生
	 */
	private byte[] reqCommand(int cmdType, byte[] pData, int nDataLen) {
		// The buffer holds the 8-byte header followed by the body; for bodyless commands nDataLen
		// is 0 and pData may be null because the copy below is skipped.
		byte[] sendData = new byte[REQHDR_LEN + nDataLen];

		SetSendHeader(sendData, cmdType, 0, nDataLen,
				SERVICE_HOST_LOCALHOST);

		if (nDataLen > 0) {
			System.arraycopy(pData, 0, sendData, REQHDR_LEN, nDataLen);
		}

		// The returned array starts with the response header, which is why callers add RSPHDR_LEN
		// to every body offset.
		byte[] recvData = Execute(sendData, SERVICE_HOST_LOCALHOST);
		if (recvData == null) {
			return null;
		}

		return recvData;
	}

	/**
	 * 通信用送信ヘッダ領域の情報をセットする
	 *
	 * @param pHeader
	 *            送信用受信ヘッダのポインタ
	 * @param cmdType
	 *            コマンド種別
	 * @param hdrFlg
	 *            ヘッダの付加情報
	 * @param nDataLen
	 *            ヘッダに書き込むデータ長
	 * @param strDestHost
	 *            リクエストもとのIPアドレス
	 * @return true 成功 false 失敗
	 */
	private boolean SetSendHeader(byte[] pHeader, int cmdType,
			int hdrFlg, int nDataLen, String strDestHost) {

		// The version byte is always 1; every call in this class passes the localhost name, so
		// byte 2 gets the local source value 0.
		pHeader[REQHDR_POS_VER] = (byte) HDR_VER_1;
		pHeader[REQHDR_POS_CMD] = (byte) cmdType;
		if (strDestHost.equals(SERVICE_HOST_LOCALHOST)) {
			pHeader[REQHDR_POS_SRC] = HDR_SRC_LOCAL;
		} else {
			// ＩＰが指定された場合の処理。
			pHeader[REQHDR_POS_LENGTH] = HDR_SRC_HOST;
		}
		// The flag byte is 0 for every request sent through reqCommand.
		pHeader[REQHDR_POS_FLG] = (byte) hdrFlg;
		// The body length fills bytes 4 to 7 low byte first; the 1000-byte set-target body gives
		// E8 03 00 00.
		setInteger(pHeader, REQHDR_POS_LENGTH, nDataLen);

		return true;
	}

	private int connectVXRmUpd(String strDestHost) {

		try {
			// The Socket constructor connects before returning and otherwise throws IOException,
			// including for an unknown host, which is reported as the connect exception code.
			socketVXRmUpd = new Socket(strDestHost, VXRMUPD_PORT_DATA);
			if (socketVXRmUpd == null || socketVXRmUpd.isConnected() == false) {
				ErrorCode = ERROR_CODE_SOCKET_NOTCONNECT;
				return -1;
			}
		} catch (IOException ie) {
			ErrorCode = ERROR_CODE_SOCKET_CONNECTEXCEPT;
			return -1;
		}
		return 0;
	}

	private void disconnetVXRmUpd() {
		try {
			if (socketVXRmUpd != null) {
				// Closing is skipped when the socket never connected, and an IOException from
				// close is dropped so exit always completes.
				if (socketVXRmUpd.isConnected() == true) {
					socketVXRmUpd.close();
				}
			}
		} catch (IOException ie) {
			// ignore error
		}

	}

	/**
	 * コマンドを送る
	 *
	 * @param pSendData
	 *            送信データのバッファへのポインタ
	 * @param strDestHost
	 *            送り先IPアドレス
	 * @return 受信データ（受信ヘッダ＋受信データ）のバッファへのポインタ. null エラー発生
	 */
	private byte[] Execute(byte[] pSendData, String strDestHost) {
		byte[] pRecvData = null;
		try {
			// input/output streamの取得
			InputStream is = socketVXRmUpd.getInputStream();
			// Streams are taken from the shared socket for each command; the socket stays open
			// between commands.
			OutputStream os = socketVXRmUpd.getOutputStream();

			// 接続確認
			if (socketVXRmUpd != null && socketVXRmUpd.isConnected() == true) {
				os.write(pSendData);
			}

			// recv response header
			byte[] pRspHeader = new byte[RSPHDR_LEN];
			if (socketVXRmUpd != null && socketVXRmUpd.isConnected() == true) {
				// 受信データ総サイズ
				int nRecvTotal = 0;
				// read may return fewer bytes than asked, so the loop keeps reading until all 8
				// header bytes arrive, for example 3 bytes and then 5; a return of -1 at end of
				// stream ends the loop early.
				int nRecv = 0;
				// ヘッダの受信（複数回に分かれて届いても最後まで読む）
				while (nRecvTotal < RSPHDR_LEN && (nRecv = is.read(pRspHeader,
						nRecvTotal, RSPHDR_LEN - nRecvTotal)) > 0) {
					nRecvTotal += nRecv;
				}
				// Fewer than 8 bytes means the stream ended before a full header arrived.
				if (nRecvTotal != RSPHDR_LEN) {
					// ヘッダだけでも受信できなかった場合
					ErrorCode = ERROR_CODE_RECV_HEADER;
					return null;
				}

				// A status of -1 ends the exchange without reading any body; the server's error
				// byte, masked to 0 to 255, becomes ErrorCode.
				if (pRspHeader[RSPHDR_POS_STS] == RSPHDR_STS_ERROR) {
					ErrorCode = (pRspHeader[RSPHDR_POS_ERR]) & (0xff);
					return null;
				}

				int nDataLength = getInteger(pRspHeader,
						RSPHDR_POS_LENGTH);
				// For a header-only reply the 8-byte header array itself is returned.
				if (nDataLength == 0) {
					// 受信ヘッダだけの受信の場合
					return pRspHeader;
				}

				// The header is copied to the front of the result, so callers find body fields at
				// RSPHDR_LEN plus the field offset.
				pRecvData = new byte[RSPHDR_LEN + nDataLength];
				System.arraycopy(pRspHeader, 0, pRecvData, 0, RSPHDR_LEN);

				// データ受信（複数回に分かれて届いても最後まで読む）
				nRecvTotal = 0;
				while (nRecvTotal < nDataLength && (nRecv = is.read(pRecvData,
						RSPHDR_LEN + nRecvTotal, nDataLength - nRecvTotal)) > 0) {
					nRecvTotal += nRecv;
				}
				// A body cut short by the stream ending is reported with the data length code.
				if (nRecvTotal != nDataLength) {
					ErrorCode = ERROR_CODE_RECV_DATALEN;
					return null;
				}
			}
		} catch (IOException ie) {
			// Any read or write failure on the socket is reported with this one code.
			ErrorCode = ERROR_CODE_SOCKET_IOERROR;
			return null;
		}

		return pRecvData;
	}

	/**
	 * 数値型データをbyteデータに変換する 指定位置に書き込まれる
	 *
	 * @param data
	 *            　書き込みデータのポインタ
	 * @param pos
	 *            書き込み開始位置
	 * @param value
	 *            書き込む数値
	 * @return true
	 */
	private boolean setInteger(byte[] data, int pos, int value) {

		// Writes four bytes from pos, low byte first (little-endian): 1000 becomes E8 03 00 00 and
		// -1 becomes FF FF FF FF. data must have at least pos + 4 bytes.
		data[pos] = (byte) ((value >> 0) & (0xff));
		data[pos + 1] = (byte) ((value >> 8) & (0xff));
		data[pos + 2] = (byte) ((value >> 16) & (0xff));
		data[pos + 3] = (byte) ((value >> 24) & (0xff));

		return true;
	}

	/**
	 * byteデータを数値型に変換する
	 *
	 * @param data
	 *            読み出しデータのポインタ
	 * @param pos
	 *            読み出し開始位置
	 * @return 読み出した数値データ
	 */
	private int getInteger(byte[] data, int pos) {

		// Little-endian read: bytes 34 12 00 00 give 0x34 + 0x12 * 256 = 4660. The multiplications
		// wrap in int arithmetic, so FF FF FF FF gives -1, matching what setInteger writes for
		// negative values.
		return (((data[pos]) & (0xff)) + ((data[pos + 1]) & (0xff)) * 256
				+ ((data[pos + 2]) & (0xff)) * 256 * 256 + ((data[pos + 3]) & (0xff))
				* 256 * 256 * 256);
	}

	private int getStringLength(String value, int maxLen) {
		int StrLen = 0;
		// A null string counts as length 0, so the callers copy nothing for it.
		if (value == null) {
			return StrLen;
		}

		// Lengths are byte counts in the platform default charset. A 25-byte tag name with maxLen
		// 20 gives 19, leaving byte 19 of the field zero; a value of exactly 20 bytes gives 20 and
		// leaves no zero.
		if (value.getBytes().length > maxLen) {
			// 長さを調整
			StrLen = maxLen - 1;
		} else {
			StrLen = value.getBytes().length;
		}

		return StrLen;
	}

	private int getBytesStringLength(byte[] value, int start, int maxLen) {

		int length = 0;

		// Counts bytes up to the first zero but never more than maxLen bytes, so a field filled to
		// full width with no terminator is read as maxLen bytes.
		for (int i = 0; i < maxLen; i++) {
			if (value[start + i] != 0x0) {
				length++;
			} else {
				break;
			}
		}

		return length;
	}

	private List<VersionInfo> getVersionInfoList(String filePath, boolean clear) {

		// Entries are added in document order; a target appearing twice in the chosen block is
		// added twice.
		List<VersionInfo> versionInfoList =
				new ArrayList<VersionInfo>();

		// Xml文書の読み込み（読み終えたらファイルを閉じる）
		try (FileInputStream in = new FileInputStream(filePath)) {
			// Try-with-resources closes the file on every exit, including the early return of null
			// below.
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = parser.getEventType();

			boolean bRewriteBlock = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:

						String nodeName = parser.getName();
						if (nodeName == null) {
							break;
						}

						int depth = parser.getDepth();
						// Depth 1 is the root element, and its depth-2 children pick the block:
						// VersionUp when clear is false, Clear when it is true. Any other depth-2
						// element leaves bRewriteBlock false, as reset by the previous depth-2 end
						// tag, so its contents are skipped.
						if (depth == 2) {
							if ((nodeName.equalsIgnoreCase(TAG_VERSIONUP) == true) && (clear == false)) {
								bRewriteBlock = true;
							} else if ((nodeName.equalsIgnoreCase(TAG_CLEAR) == true) && (clear == true)) {
								bRewriteBlock = true;
							}

						} else if (depth == 3) {
							// Inside a selected block, a depth-3 element is read only if its name
							// matches, ignoring case, a tag name from the target-info reply;
							// unknown names are passed over.
							if (bRewriteBlock == true) {
								// バージョンアップ情報を読み込む
								for (int i = 0; i < tagBaseInfoList.size(); i++) {
									TargetBaseInfo info = tagBaseInfoList.get(i);
									if (nodeName.equalsIgnoreCase(info.tagName) == true) {
										// getVersionInfo consumes events up to this element's end
										// tag, so the outer loop resumes after it; null means a
										// required field was missing, with ErrorCode already set.
										VersionInfo updateInfo = getVersionInfo(parser, nodeName);
										if (updateInfo != null) {
											versionInfoList.add(updateInfo);
										} else {
											return null;
										}
										// Stops at the first matching base entry, so one element
										// yields one entry even if the reply listed the same name
										// twice.
										break;
									}
								}
							}
						}
						break;

					case XmlPullParser.END_TAG:
						// An end tag reports the depth of the element being closed, so closing a
						// depth-2 block or the root ends the block, while closing deeper elements
						// does not.
						if (parser.getDepth() <= 2) {
							bRewriteBlock = false;
						}
						break;

					case XmlPullParser.TEXT:
						break;

					default:
						break;
				}

				eventType = parser.next();
			}

		} catch (FileNotFoundException fe) {
			ErrorCode = ERROR_CODE_XML_NOTFOUND;
			return null;
		} catch (XmlPullParserException pe) {
			ErrorCode = ERROR_CODE_XML_PARSER;
			return null;
		} catch (IOException ie) {
			ErrorCode = ERROR_CODE_XML_IOERROR;
			return null;
		} catch (NumberFormatException ne) {
			// a size element that is empty or not a number
			ErrorCode = ERROR_CODE_XML_PARSER;
			return null;
		}

		return versionInfoList;
	}

	/**
	 * Called with the parser on a target's start tag at depth 3; parser and I/O errors propagate
	 * to getVersionInfoList, which maps them to error codes.
	 */
	private VersionInfo getVersionInfo(XmlPullParser parser,
			String tagName) throws XmlPullParserException, IOException {
		VersionInfo versionInfo = new VersionInfo();
		versionInfo.tagName = tagName;

		// Starts from the event after the target's start tag. The loop ends at the first end tag
		// at depth 3 or less, which is the target's own end tag since its children close at depth
		// 4 or deeper, or at end of document.
		int event = parser.next();
		while ((event != XmlPullParser.END_DOCUMENT) &&
				((parser.getDepth() > 3) || (event != XmlPullParser.END_TAG))) {

			switch (event) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();

					// nextText reads the element's text and moves to its end tag; an element with
					// child elements makes it throw XmlPullParserException, reported by the caller
					// as a parse error. Names not listed here are ignored.
					if (nodeName.equalsIgnoreCase(TAG_DISPNAME) == true) {
						versionInfo.dispName = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_VERSION) == true) {
						versionInfo.newVersion = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_DATE) == true) {
						versionInfo.updateDate = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_FILENAME) == true) {
						versionInfo.imageFileName = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_FILESIZE) == true) {
						// parseInt throws NumberFormatException on empty or non-numeric text; it
						// is not caught here and reaches the catch in getVersionInfoList.
						versionInfo.imageFileSize = Integer.parseInt(parser.nextText());
					} else if (nodeName.equalsIgnoreCase(TAG_PREVUFILENAME) == true) {
						versionInfo.preVUFileName = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_PREVUFILESIZE) == true) {
						versionInfo.preVUFileSize = Integer.parseInt(parser.nextText());
					} else if (nodeName.equalsIgnoreCase(TAG_POSTVUFILENAME) == true) {
						versionInfo.postVUFileName = parser.nextText();
					} else if (nodeName.equalsIgnoreCase(TAG_POSTVUFILESIZE) == true) {
						versionInfo.postVUFileSize = Integer.parseInt(parser.nextText());
					}

					break;

				case XmlPullParser.END_TAG:
					break;

				case XmlPullParser.TEXT:
					break;

				default:
					break;
			}

			event = parser.next();
		}

		// バージョンアップ情報の読み込みエラー
		if (versionInfo.dispName == null) {
			ErrorCode = ERROR_CODE_XMLDATA_NODISPNAME;
			return null;
		}
		if (versionInfo.newVersion == null) {
			ErrorCode = ERROR_CODE_XMLDATA_NONEWVERSION;
			return null;
		}
		if (versionInfo.updateDate == null) {
			ErrorCode = ERROR_CODE_XMLDATA_NOUPDATEDATE;
			return null;
		}
		if (versionInfo.imageFileName == null) {
			ErrorCode = ERROR_CODE_XMLDATA_NOIMAGEFILENAME;
			return null;
		}
		// A size of 0 counts as missing, so a FileSize element holding 0 is rejected the same as
		// no FileSize element.
		if (versionInfo.imageFileSize == 0) {
			ErrorCode = ERROR_CODE_XMLDATA_NOFILESIZE;
			return null;
		}
		return versionInfo;
	}

}
