/*
 * Keeps a shared, mutable error code and detail code, plus fixed factor codes for SD card
 * failures.
 */
package jp.dradania.ht.osupdateservice;

public class ErrorCode {
	/**
	 * Static and unsynchronized, so every caller reads and overwrites the same values.
	 */
	public static int code = 0;
	public static int detailCode = 0;

	public static final int SD_ERROR_FACTOR_CANCEL = 531; // 操作キャンセル
	public static final int SD_ERROR_FACTOR_FILE = 532;   // ファイル破損
	public static final int SD_ERROR_FACTOR_SIZE = 533;   // SDカード容量
	public static final int SD_ERROR_FACTOR_MEMORY = 534; // メモリ空き容量
}
