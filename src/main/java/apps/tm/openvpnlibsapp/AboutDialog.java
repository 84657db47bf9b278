/*
 * Shows a modal information dialog with the app version, a contact address and a note about ad
 * blockers. setCancelable(false) turns off dismissal by the back button and by outside touch, so
 * the single negative button, which cancels the dialog, is the only way to close it.
 */
package apps.tm.openvpnlibsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AboutDialog {
    public static void showAbout(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Информация").setMessage("Версия приложения: 1.6 \n\nsupport@app.example \n " +
                "\nЕсли Вы используете блокировщики рекламы, пожалуйста добавьте приложение в исключение или отключите на время использования данного сервиса. " +
                "При использовании блокировщиков рекламы, скорость соединения будет понижена. Спасибо!")
                .setCancelable(false)
                .setNegativeButton("Хорошо", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });

        //Showing the dialog
        AlertDialog alert = builder.create();
        alert.show();
    }


}
