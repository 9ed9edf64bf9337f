package base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renvator.R;

/*
* == ConfirmDialog =============================================================
*
* ConfirmDialog
* - asks before the mute mode is turned on or off
*
* ============================================================================================
*/
public class ConfirmDialog extends Dialog {

    /**
     * The layout is set once here, so each show() call fills the same views again.
     */
    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
    }

    /* The title names the state that OK brings: status_on when it turns the mode on. */
    public void show(boolean isToggleOn, String message, View.OnClickListener onCancel, View.OnClickListener onOk) {
        ((TextView)findViewById(R.id.tv_title)).setText(isToggleOn ? R.string.status_on : R.string.status_off);
        ((TextView)findViewById(R.id.tv_message)).setText(message);
        // Each call replaces both listeners. Nothing in this class dismisses the dialog, so the
        // listeners must do it.
        findViewById(R.id.btn_cancel).setOnClickListener(onCancel);
        findViewById(R.id.btn_ok).setOnClickListener(onOk);
        show();
    }
}
