/*
 * Shows an animated toast holding a SimpleNotificationToast built from the title and message,
 * placed at the bottom trailing corner of the main window, with an outlined border and no
 * background fill.
 */
package by.telvavan.dpu.component.toast;

import by.telvavan.dpu.view.MainView;

import raven.modal.Toast;
import raven.modal.toast.option.ToastBorderStyle;
import raven.modal.toast.option.ToastLocation;
import raven.modal.toast.option.ToastOption;
import raven.modal.toast.option.ToastStyle;

public class NotificationToast {

    public static void show(String title, String message) {
        ToastOption toastOption = Toast.createOption();
        // With auto-close off, the toast stays on screen until something closes it;
        // setRelativeToOwner places it against MainView.getMain() instead of the screen.
        toastOption
                .setAnimationEnabled(true)
                .setAutoClose(false)
                .getLayoutOption()
                .setRelativeToOwner(true)
                .setLocation(ToastLocation.BOTTOM_TRAILING);

        toastOption
                .getStyle()
                .setBackgroundType(ToastStyle.BackgroundType.NONE)
                .getBorderStyle()
                .setBorderType(ToastBorderStyle.BorderType.OUTLINE);

        Toast.showCustom(MainView.getMain(), new SimpleNotificationToast(title, message), toastOption);
    }

}
