/*
 * Loads application icons from classpath resources into shared static fields that other code hands
 * straight to Swing, as ContextMenuGroup does for its menu items and DpuDialog for its delete
 * confirmation. The fields are initialized in declaration order the first time the class is used,
 * so touching any one icon loads the whole set. Only this class can create DpuIcon instances; the
 * last two fields are plain ImageIcon objects made by SwingUtil.
 */
package by.telvavan.dpu.component.util;

import by.telvavan.dpu.util.SwingUtil;

import java.net.URL;

import javax.swing.ImageIcon;

public class DpuIcon extends ImageIcon {
    /**
     * The leading slash makes getResource resolve from the classpath root, not from this package.
     * If a file is absent, getResource returns null and the ImageIcon(URL) constructor throws
     * NullPointerException, so class initialization fails with ExceptionInInitializerError and
     * every later use of DpuIcon throws NoClassDefFoundError.
     */
    public static DpuIcon SAVE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/save-16.png"));
    /**
     * Each ImageIcon(URL) constructor waits for its image to finish loading, so class
     * initialization reads every file before returning.
     */
    public static DpuIcon CANCEL_16 = new DpuIcon(DpuIcon.class.getResource("/ico/cancel-16.png"));
    public static DpuIcon ACCEPT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/accept-16.png"));
    public static DpuIcon SEARCH_16 = new DpuIcon(DpuIcon.class.getResource("/ico/search-16.png"));
    public static DpuIcon ADD_16 = new DpuIcon(DpuIcon.class.getResource("/ico/add-16.png"));
    public static DpuIcon DELETE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/delete-16.png"));
    /**
     * DELETE_48 reads delete-icon-48.png while CROSS_48 below reads delete-48.png; go by the path,
     * not the field name. DpuDialog.delete shows DELETE_48.
     */
    public static DpuIcon DELETE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/delete-icon-48.png"));
    public static DpuIcon CROSS_48 = new DpuIcon(DpuIcon.class.getResource("/ico/delete-48.png"));
    public static DpuIcon CALC_16 = new DpuIcon(DpuIcon.class.getResource("/ico/calc-16.png"));
    public static DpuIcon EDIT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/edit-16.png"));
    public static DpuIcon CLEAN_16 = new DpuIcon(DpuIcon.class.getResource("/ico/clean-16.png"));
    public static DpuIcon PRINT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/print-16.png"));
    public static DpuIcon VALIDATE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/validate-16.png"));
    public static DpuIcon FORM_16 = new DpuIcon(DpuIcon.class.getResource("/ico/form-16.png"));
    public static DpuIcon PROTECT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/protect-16.png"));
    public static DpuIcon PASSWORD_16 = new DpuIcon(DpuIcon.class.getResource("/ico/password-16.png"));
    public static DpuIcon BROOM_16 = new DpuIcon(DpuIcon.class.getResource("/ico/broom-16.png"));
    public static DpuIcon GARBAGE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/garbage-48.png"));
    public static DpuIcon LOGO = new DpuIcon(DpuIcon.class.getResource("/ico/logo.png"));
    public static DpuIcon LOGO_48 = new DpuIcon(DpuIcon.class.getResource("/ico/logo-48.png"));
    public static DpuIcon LOGO_128 = new DpuIcon(DpuIcon.class.getResource("/ico/logo-128.png"));
    public static DpuIcon LOGO_64 = new DpuIcon(DpuIcon.class.getResource("/ico/logo-64.png"));
    /**
     * SAVE_AND_CLOSE comes from the /ico/48/ subfolder, not from /ico directly; keep the folder in
     * the path when replacing the file.
     */
    public static DpuIcon SAVE_AND_CLOSE = new DpuIcon(DpuIcon.class.getResource("/ico/48/save-close-48.png"));

    /**
     * The ARCHIVE_* group reads from /ico/48_new/archive/, where most file names drop the size
     * suffix; send-48 and subscribe-48 keep it.
     */
    public static DpuIcon ARCHIVE_UNDO_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/undo.png"));
    public static DpuIcon ARCHIVE_SIGNATURE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/signature.png"));
    public static DpuIcon ARCHIVE_DOWNLOAD_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/download.png"));
    public static DpuIcon ARCHIVE_SEND_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/send-48.png"));
    public static DpuIcon ARCHIVE_SUBSCRIBE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/subscribe-48.png"));
    public static DpuIcon ARCHIVE_DELETE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/archive/delete.png"));
    public static DpuIcon WEB_16 = new DpuIcon(DpuIcon.class.getResource("/ico/web-16.png"));
    public static DpuIcon CHECKED_16 = new DpuIcon(DpuIcon.class.getResource("/ico/checked-16.png"));
    public static DpuIcon UNCHECKED_16 = new DpuIcon(DpuIcon.class.getResource("/ico/unchecked-checkbox-16.png"));
    /**
     * COPY_16, PASTE_16 and CUT_16 are the icons ContextMenuGroup attaches to its editing actions.
     */
    public static DpuIcon COPY_16 = new DpuIcon(DpuIcon.class.getResource("/ico/copy-16.png"));
    public static DpuIcon PASTE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/paste-16.png"));
    public static DpuIcon CUT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/cut-16.png"));
    /**
     * ERROR_64 and ERROR_16 are separate files; ImageIcon does not rescale, so each icon shows at
     * its image's own pixel size, whatever the name suffix says.
     */
    public static DpuIcon ERROR_64 = new DpuIcon(DpuIcon.class.getResource("/ico/error-64.png"));
    public static DpuIcon DETAILS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/details-16.png"));
    public static DpuIcon ERROR_16 = new DpuIcon(DpuIcon.class.getResource("/ico/error-16.png"));
    public static DpuIcon MAIL_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-16.png"));
    /**
     * LOADER is the only GIF here; ImageIcon keeps all of a GIF's frames, so if the file is
     * animated, a JLabel showing it repaints as the frames change.
     */
    public static DpuIcon LOADER = new DpuIcon(DpuIcon.class.getResource("/ico/loader.gif"));
    public static DpuIcon FIREWALL_16 = new DpuIcon(DpuIcon.class.getResource("/ico/firewall-16.png"));
    public static DpuIcon DATABASE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/database-16.png"));
    public static DpuIcon CERTIFICATE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/certificate-16.png"));
    public static DpuIcon CHANGE_16 = new DpuIcon(DpuIcon.class.getResource("/ico/change-16.png"));
    public static DpuIcon PACKAGE_SEARCH_16 = new DpuIcon(DpuIcon.class.getResource("/ico/package-search-16.png"));
    public static DpuIcon UPLOAD_16 = new DpuIcon(DpuIcon.class.getResource("/ico/upload-16.png"));
    public static DpuIcon DOWNLOAD_16 = new DpuIcon(DpuIcon.class.getResource("/ico/download-16.png"));
    public static DpuIcon BACKUP_16 = new DpuIcon(DpuIcon.class.getResource("/ico/backup-16.png"));
    public static DpuIcon CHANGE_USER_16 = new DpuIcon(DpuIcon.class.getResource("/ico/change-user-16.png"));
    public static DpuIcon FOLDER_16 = new DpuIcon(DpuIcon.class.getResource("/ico/folder-16.png"));
    public static DpuIcon PARCHMENT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/parchment-16.png"));
    public static DpuIcon ACCESS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/access-16.png"));
    public static DpuIcon EXIT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/exit-16.png"));
    public static DpuIcon YOUTUBE = new DpuIcon(DpuIcon.class.getResource("/ico/youtube.png"));
    /**
     * PASSPORT, RATE (cheap-2-16.png), ACTIVITY, DISMISS (retirement-16.png), TREATMENT, PAYROLL,
     * MONEY and CROSSFIT have no size in the field name, though their files carry a 16 suffix.
     */
    public static DpuIcon PASSPORT = new DpuIcon(DpuIcon.class.getResource("/ico/passport-16.png"));
    public static DpuIcon RATE = new DpuIcon(DpuIcon.class.getResource("/ico/cheap-2-16.png"));
    public static DpuIcon ACTIVITY = new DpuIcon(DpuIcon.class.getResource("/ico/activity-history-16.png"));
    public static DpuIcon DISMISS = new DpuIcon(DpuIcon.class.getResource("/ico/retirement-16.png"));
    public static DpuIcon TREATMENT = new DpuIcon(DpuIcon.class.getResource("/ico/treatment-16.png"));
    public static DpuIcon PAYROLL = new DpuIcon(DpuIcon.class.getResource("/ico/payroll-16.png"));
    public static DpuIcon MONEY = new DpuIcon(DpuIcon.class.getResource("/ico/money-16.png"));
    public static DpuIcon CROSSFIT = new DpuIcon(DpuIcon.class.getResource("/ico/crossfit-16.png"));
    /**
     * HTP is the only JPEG; ImageIcon decodes it the same way as the PNG files.
     */
    public static DpuIcon HTP = new DpuIcon(DpuIcon.class.getResource("/ico/htp.jpg"));
    public static DpuIcon UPPER_16 = new DpuIcon(DpuIcon.class.getResource("/ico/upper-16.png"));
    public static DpuIcon DOWN_16 = new DpuIcon(DpuIcon.class.getResource("/ico/down-16.png"));
    public static DpuIcon SETTINGS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/settings-16.png"));
    public static DpuIcon FILTER_16 = new DpuIcon(DpuIcon.class.getResource("/ico/filter-16.png"));
    public static DpuIcon CONNECT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/connect-16.png"));
    public static DpuIcon LOCK_16 = new DpuIcon(DpuIcon.class.getResource("/ico/lock-16.png"));
    public static DpuIcon USERS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/users-16.png"));
    /**
     * UNLOCK_16 loads padlock-16.png and LOCK_16 loads lock-16.png; check the path, not the name,
     * before swapping them.
     */
    public static DpuIcon UNLOCK_16 = new DpuIcon(DpuIcon.class.getResource("/ico/padlock-16.png"));
    public static DpuIcon UPLOAD_48 = new DpuIcon(DpuIcon.class.getResource("/ico/upload-48.png"));
    public static DpuIcon STORAGE_BOX_16 = new DpuIcon(DpuIcon.class.getResource("/ico/storage-box-16.png"));

    /**
     * The ROUND_* group reads from /ico/round_16/, except ROUND_HZ_16 and EMPTY_ROUND_16 just
     * below, which sit directly in /ico.
     */
    public static DpuIcon ROUND_UNKNOWN_16 = new DpuIcon(DpuIcon.class.getResource("/ico/round_16/unknown.png"));
    public static DpuIcon ROUND_SUCCESS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/round_16/success.png"));
    public static DpuIcon ROUND_WARNING_16 = new DpuIcon(DpuIcon.class.getResource("/ico/round_16/warning.png"));
    public static DpuIcon ROUND_ERROR_16 = new DpuIcon(DpuIcon.class.getResource("/ico/round_16/error.png"));
    public static DpuIcon ROUND_HZ_16 = new DpuIcon(DpuIcon.class.getResource("/ico/hz_16.png"));
    public static DpuIcon EMPTY_ROUND_16 = new DpuIcon(DpuIcon.class.getResource("/ico/empty-round-16.png"));

    /**
     * The colored download variants are separate files next to DOWNLOAD_16; nothing tints an image
     * at runtime.
     */
    public static DpuIcon DOWNLOAD_GREEN_16 = new DpuIcon(DpuIcon.class.getResource("/ico/download-green-16.png"));
    public static DpuIcon DOWNLOAD_RED_16 = new DpuIcon(DpuIcon.class.getResource("/ico/download-red-16.png"));

    public static DpuIcon PRINT_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48/print_48.png"));

    /**
     * UNDO_84 reads /ico/48_new/active/undo.png, a different file from ARCHIVE_UNDO_48 in the
     * archive folder.
     */
    public static DpuIcon UNDO_84 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/active/undo.png"));
    public static DpuIcon CREATE_DOC_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/active/create_doc.png"));
    public static DpuIcon COMPOSE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/active/compose.png"));
    public static DpuIcon DELETE_DOC_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48_new/active/delete_doc.png"));

    public static DpuIcon CHECK_FILE_48 = new DpuIcon(DpuIcon.class.getResource("/ico/check-file-48.png"));

    public static DpuIcon STORAGE_BOX_48 = new DpuIcon(DpuIcon.class.getResource("/ico/48/storage-box-48.png"));
    public static DpuIcon PORTAL_16 = new DpuIcon(DpuIcon.class.getResource("/ico/portal-16.png"));
    /**
     * MAIL_ERROR_16, MAIL_SUCCESS_16 and the three colored MAIL_* icons are separate files next to
     * MAIL_16; choosing a state means choosing a field.
     */
    public static DpuIcon MAIL_ERROR_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-error-16.png"));
    public static DpuIcon MAIL_SUCCESS_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-success-16.png"));
    public static DpuIcon MAIL_GREEN_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-green-16.png"));
    public static DpuIcon MAIL_RED_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-red-16.png"));
    public static DpuIcon MAIL_BLACK_16 = new DpuIcon(DpuIcon.class.getResource("/ico/mail-black-16.png"));
    public static DpuIcon AGREEMENT_16 = new DpuIcon(DpuIcon.class.getResource("/ico/agreement-16.png"));

    public static DpuIcon PROFILES_16 = new DpuIcon(DpuIcon.class.getResource("/ico/profiles-16.png"));
    public static DpuIcon HEADSET_16 = new DpuIcon(DpuIcon.class.getResource("/ico/headset-16.png"));
    public static DpuIcon LOG_16 = new DpuIcon(DpuIcon.class.getResource("/ico/log-16.png"));
    public static DpuIcon CONTROL_16 = new DpuIcon(DpuIcon.class.getResource("/ico/control-16.png"));
    public static DpuIcon CUSTOMER_16 = new DpuIcon(DpuIcon.class.getResource("/ico/customer-16.png"));

    public static DpuIcon RESET_16 = new DpuIcon(DpuIcon.class.getResource("/ico/reset-16.png"));
    public static DpuIcon REFRESH_16 = new DpuIcon(DpuIcon.class.getResource("/ico/refresh-16.png"));
    /**
     * PRINT_PACK_16 loads printer-16.png, while PRINT_16 loads print-16.png and PRINT_48 a file in
     * /ico/48/.
     */
    public static DpuIcon PRINT_PACK_16 = new DpuIcon(DpuIcon.class.getResource("/ico/printer-16.png"));
    public static DpuIcon WARN_48 = new DpuIcon(DpuIcon.class.getResource("/ico/warn-48.png"));

    /**
     * ABOUT_16 and PERCENT_16 are declared as ImageIcon and built by SwingUtil.newImageIcon, so
     * they cannot be passed where a DpuIcon is required, such as DpuDialog.showConfirmDialog.
     */
    public static ImageIcon ABOUT_16 = SwingUtil.newImageIcon("/ico/about-16.png");
    public static ImageIcon PERCENT_16 = SwingUtil.newImageIcon("/ico/percent-16.png");

    /**
     * Private, so the fields above are the only DpuIcon instances; ImageIcon also stores the URL's
     * text as the icon description.
     */
    private DpuIcon(URL location) {
        super(location);
    }

}
