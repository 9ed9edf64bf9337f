/*
 * Shows a dialog that names a missing grant with a description and an image. Its single button
 * runs the caller's listener. The layout is set once in the constructor, so show can look up and
 * fill the same views on every call.
 */
package base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvator.R;

/*
* == PermissionDialog ==========================================================
*
* PermissionDialog
* - tells which grant is missing; its one button opens that settings screen
*
* ============================================================================================
*/
public class PermissionDialog extends Dialog {

    public PermissionDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_permission);
    }

    /**
     * Each call overwrites both texts, the image and the button listener before showing, so one
     * instance can be reused for each grant in turn.
     */
    public void show(String message, String description, int imageResId, View.OnClickListener onClick) {
        ((TextView)findViewById(R.id.tv_message)).setText(message);
        ((TextView)findViewById(R.id.tv_description)).setText(description);
        ((ImageView)findViewById(R.id.iv_image)).setImageResource(imageResId);
        findViewById(R.id.btn_ok).setOnClickListener(onClick);
        show();
    }
}
