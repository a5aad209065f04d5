/*
 * Loads the RSResources bundle once, during class initialization, and exposes each message as a
 * public static final string. Every lookup therefore happens up front, on first use of the class.
 * Callers only read these constants; nothing here changes them afterwards.
 */
package app;

import java.util.ResourceBundle;

public class ResourceStrings {

	/**
	 * getBundle resolves the bundle for the default locale. If no bundle with this name can be
	 * found, the MissingResourceException it throws aborts class initialization, and every later
	 * access to the class fails.
	 */
	private static final ResourceBundle RSResources = ResourceBundle.getBundle("RSResources");

	/**
	 * Each constant is read while the class loads. A key missing from the bundle chain makes
	 * getString throw, which breaks loading of the whole class. So any constant added here needs
	 * its key present in the resource files.
	 */
	public static final String allVisFile = RSResources.getString("ALLVIS_FILE");
	public static final String allVisOpen = RSResources.getString("ALLVIS_OPEN");
	public static final String allVisSave = RSResources.getString("ALLVIS_SAVE");

	public static final String balloonVersion = RSResources.getString("BALLOON_VERSION");
	public static final String balloonState = RSResources.getString("BALLOON_STATE");
	public static final String balloonExit = RSResources.getString("BALLOON_EXIT");

	public static final String chatVisNamaeWoirete = RSResources.getString("CHATVIS_NAMAEWOIRETE");
	public static final String chatVisNoName = RSResources.getString("CHATVIS_NONAME");

	public static final String nManagerNewRel = RSResources.getString("NMANAGER_NEW_REL");

	public static final String nVisSegS = RSResources.getString("NVIS_SEG_S");
	public static final String nVisSegF = RSResources.getString("NVIS_SEG_F");
	public static final String nVisUpLimit = RSResources.getString("NVIS_UPLIMIT");
	public static final String nVisUpRate = RSResources.getString("NVIS_UPRATE");
	public static final String nVisDownRate = RSResources.getString("NVIS_DOWNRATE");
	public static final String nVisUpTotal = RSResources.getString("NVIS_UPTOTAL");
	public static final String nVisDownTotal = RSResources.getString("NVIS_DOWNTOTAL");
	public static final String nVisRate = RSResources.getString("NVIS_RATE");
	public static final String nVisFileTooLarge = RSResources.getString("NVIS_FILE_TOO_LARGE");

	public static final String alBootError = RSResources.getString("AL_BOOT_ERROR");

	public static final String managerNotCasting = RSResources.getString("MANAGER_NOT_CASTING");
	public static final String managerReload = RSResources.getString("MANAGER_RELOAD");
	public static final String managerCantJoin = RSResources.getString("MANAGER_CANT_JOIN");
	public static final String managerUnicastBackup = RSResources.getString("MANAGER_UNICAST_BACKUP");
	public static final String managerStopForTrial = RSResources.getString("MANAGER_STOP_FOR_TRIAL");
	public static final String managerUnknown = RSResources.getString("MANAGER_UNKNOWN");

	public static final String sDatumNotSp = RSResources.getString("SDATUM_NOT_SP");
	public static final String sDatumCantGetAddr = RSResources.getString("SDATUM_CANT_GET_ADDR");

	public static final String errorNoDevice = RSResources.getString("ERROR_NO_DEVICE");
	public static final String errorColDevice = RSResources.getString("ERROR_COL_DEVICE");
	/**
	 * The call is split across lines only for layout; it reads the same bundle as its neighbours.
	 */
	public static final String errorProfileCantOpen = RSResources
			.getString("ERROR_PROFILE_CANT_OPEN");
	public static final String errorPort = RSResources.getString("ERROR_PORT");
	public static final String errorUnknown = RSResources.getString("ERROR_UNKNOWN");
	public static final String errorCantConnect = RSResources.getString("ERROR_CANT_CONNECT");
	
	/**
	 * Like every other entry, these are plain strings from the bundle and are not checked or
	 * parsed here.
	 */
	public static final String ogDownloadSite = RSResources.getString("OG_DOWNLOAD_SITE");
	public static final String wmeDownloadSite = RSResources.getString("WME_DOWNLOAD_SITE");
}
