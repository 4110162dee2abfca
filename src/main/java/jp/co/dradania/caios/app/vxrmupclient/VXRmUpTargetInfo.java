/*
 * Plain holder for one update target's details. Every field is public and mutable, starts as null,
 * 0 or false, and stays that way until a caller assigns it, so readers must allow for unset
 * strings. The two int codes, savePathOS and OSForUpdate, are meant to take the constant pairs
 * named in their comments, but nothing here checks that. The sizes are kept as int.
 */
package jp.co.dradania.caios.app.vxrmupclient;

/**
 * This class represents an update target as VXRmUpdate reports it in its update status.
 *
 */
public class VXRmUpTargetInfo {
	/** tag name of the target. */
	public String tagName = null;
	/** how often the update has been executed. */
	public int UpdateExecuteCount = 0;
	/** display name of the target. */
	public String dispName = null;
	/** path the update files are saved in. */
	public String savePath = null;
	/** OS of the save path (SAVE_PATH_NORMAL_OS or SAVE_PATH_MAINTENANCE_OS). */
	public int savePathOS = 0;
	/** version installed now. */
	public String currentVersion = null;
	/** OS the update runs on (UPDATE_ON_NORMAL_OS or UPDATE_ON_MAINTENANCE_OS). */
	public int OSForUpdate = 0;
	/** true when the system must reboot after the update. */
	public boolean needRebootAfterUpdate = false;
	/** display name of the update. */
	public String updateDispName = null;
	/** version after the update. */
	public String newVersion = null;
	/** date of the update. */
	public String updateDate = null;
	/** image file name and size. */
	public String imageFileName = null;
	public int imageFileSize = 0;
	/** file run before the update, and its size. */
	public String preVUFileName = null;
	public int preVUFileSize = 0;
	/** file run after the update, and its size. */
	public String postVUFileName = null;
	public int postVUFileSize = 0;
}
